/*
 * Fixed set of render stages the recorder times, each with a stable id, a display title and the id
 * of its enclosing stage, which together form a tree. The recorder walks this list in declaration
 * order to build the session header's stage list and the stage rows of every window record, so the
 * order here is the order readers see.
 */
package org.zenmerio.rvp.client.performance;

/**每个阶段按嵌套关系独立计时。父阶段包含子阶段的时间，
 * 因此不能把它们线性相加。*/
public enum RVP_RenderStage {
    /**
     * Root stage. Its empty parent string stands in for null because the header builds each stage
     * entry with Map.of, which rejects null values.
     */
    FRAME("frame.render","整帧渲染对照",""),
    SCREEN_PREPARE("screen.prepare","屏幕视觉输入准备","frame.render"),
    SCREEN_COMPOSITE("screen.composite","屏幕视觉合成总计","frame.render"),
    SCENE_DEPTH("screen.copy.depth","近景深度复制","screen.prepare"),
    SCENE_DISTANT_DEPTH("screen.copy.distant_depth","远景深度复制","screen.prepare"),
    SCENE_COLOR("screen.copy.color","场景颜色复制","screen.composite"),
    LIGHT("screen.lighting","世界照亮、天空与光晕来源","screen.composite"),
    LIGHT_GEOMETRY("screen.light_geometry","照明遮挡几何准备","screen.composite"),
    BLOOM("screen.bloom","多尺度光晕柔化","screen.composite"),
    BLOOM_COMPOSITE("screen.bloom_composite","光晕最终合成","screen.composite"),
    EMISSION("screen.emission","爆炸及炮口自发光核心","screen.composite"),
    PLUME("screen.plume","程序喷焰","screen.composite"),
    PLUME_HALO("screen.plume_halo","喷焰广域光晕","screen.composite"),
    SMOKE_LIGHT("screen.smoke_light","烟雾及炮口贴图受光","screen.composite"),
    TRAIL("screen.trail","程序体积尾烟","screen.composite"),
    VEHICLE_EXPLOSION("screen.vehicle_explosion","程序大爆炸","screen.composite"),
    PRESSURE_DEPTH("pressure.copy_depth","冲击波深度复制","frame.render"),
    PRESSURE("pressure.composite","冲击波空气折射与雾层","frame.render"),
    NUCLEAR_REFRACTION("nuclear.refraction","核爆球壳折射","frame.render"),
    NIGHT_VISION("post.night_vision","夜视后处理","frame.render"),
    NIGHT_VISION_GLOW("post.night_vision_glow","夜视干扰机光斑","frame.render"),
    TV_VIDEO("post.tv_video","电视导弹黑白画面","frame.render"),
    CRT("post.crt","CRT屏幕后处理","frame.render"),
    THERMAL_PARTICLES("thermal.rvp_particles","RVP热粒子补绘","frame.render"),
    NIGHT_VISION_FALLBACK("overlay.night_vision","夜视绿罩及暗角","frame.render"),
    LASER_BLIND("overlay.laser_blind","激光致盲白闪","frame.render"),
    DIRCM("overlay.dircm","DIRCM视频干扰白闪","frame.render"),
    VIDEO_SNOW("overlay.video_snow","视频雪花背景","frame.render"),
    NUCLEAR_FLASH("overlay.nuclear_flash","核爆闪光","frame.render"),
    THERMOBARIC_FLASH("overlay.thermobaric_flash","温压爆炸闪光","frame.render"),
    CAMERA_SHAKE("camera.shake","通用镜头震动计算","frame.render"),
    /**
     * Parent of the two dh stages that follow, so its time already contains theirs.
     */
    DH_COMPOSITE("dh.composite","远景深度合成总计","frame.render"),
    DH_DEPTH_COPY("dh.copy_depth","远景合成深度复制","dh.composite"),
    DH_LAYER("dh.layer","远景单层屏幕合成","dh.composite"),
    DH_FALLBACK("dh.fallback","远景晚期屏幕输出","frame.render");
    
    /**
     * parent refers to another stage by its id string, not by constant, and the constructor does
     * not check that the id exists.
     */
    public final String id,title,parent;
    RVP_RenderStage(String id,String title,String parent){this.id=id;this.title=title;this.parent=parent;}
}
