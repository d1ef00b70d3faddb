/*
 * Keeps one shared set of numeric light-tuning overrides, keyed by effect group and parameter, and
 * turns them into clamped radii, colour and brightness multipliers, fade curves and core sizes.
 * Each Parameter has an allowed range and one default per group, and get returns a stored override
 * if there is one, otherwise that default. The set and reset methods are synchronized and build a
 * new immutable map before swapping it into the volatile field, so readers never lock and always
 * see a whole map. The helper methods all read through get, so a new override takes effect on
 * their next call.
 */
package org.zenmerio.rvp.light;

import java.util.EnumMap;
import java.util.Map;

public final class RVP_LightRuntimeTuning {
	/**
	 * The defaults arrays are indexed by the ordinals of these constants, so reordering them moves
	 * defaults between groups, and adding one without lengthening every defaults list makes
	 * defaultValue throw ArrayIndexOutOfBoundsException.
	 */
	public enum Group { global, explosion, muzzle, engine, bloom }

	/**
	 * Each constant takes a description, then min and max, then five defaults in Group order:
	 * global, explosion, muzzle, engine, bloom.
	 */
	public enum Parameter {
		/**
		 * Supported by global, engine and bloom only, so set(explosion, enabled, …) is rejected as
		 * not applicable.
		 */
		enabled("开关：0关闭、1开启；engine只控制发动机广域橙晕（表面照亮见 TOML engineLight），保留喷焰；未覆盖时沿用客户端配置", 0, 1, 1, Float.NaN, Float.NaN, 1, 1),
		ambientEnabled("环境明暗适应；默认1开启、0恢复原效果，只影响照亮、烟雾受光、外围光晕和天空，核心、贴身光团与喷焰保持自身亮度", 0, 1, 1, Float.NaN, Float.NaN, Float.NaN, Float.NaN),
		ambientWorldWeight("游戏光照权重；默认0.7即游戏70%加画面30%，范围0～1；当地光照不可用时只用原画面，不加载区块", 0, 1, 0.7F, Float.NaN, Float.NaN, Float.NaN, Float.NaN),
		ambientMinStrength("最亮环境保留比例；默认0.1即保留10%的灯光计算输入，暗处仍保留100%，不缩范围或寿命", 0, 1, 0.1F, Float.NaN, Float.NaN, Float.NaN, Float.NaN),
		ambientCurve("环境适应过渡曲线；默认1，范围0.1～4；大于1更晚减弱、小于1更早减弱，暗端0.2和亮端0.8不变", 0.1F, 4, 1, Float.NaN, Float.NaN, Float.NaN, Float.NaN),
		brightness("照亮亮度倍率；爆炸默认5、炮口默认4、发动机默认2，不改变爆炸广域光晕或发动机喷焰，炮口光晕沿用炮口光强", 0, 256, 1, 5, 4, 2, Float.NaN),
		radiusScale("照亮半径倍率；爆炸默认20、发动机默认5、炮口默认1.2，0关闭照亮，最大8192格，不改变光晕范围", 0, 1024, Float.NaN, 20, 1.2F, 5, Float.NaN),
		haloRadiusScale("光晕半径倍率；发动机默认5、爆炸默认35、炮口默认0；0关闭该类光晕，最大8192格，不改变照亮范围或喷焰尺寸", 0, 1024, Float.NaN, 35, 0, 5, Float.NaN),
		haloShrink("光晕收缩强度；爆炸默认0.1、炮口默认0，0保持固定半径，1在亮度归零时半径也收到中心；只缩光晕，照亮半径、亮度与寿命均不变，持续发光不参与", 0, 1, Float.NaN, 0.1F, 0, Float.NaN, Float.NaN),
		skyPeakBrightness("天空峰值亮度；爆炸默认1、炮口默认0，0关闭；只染没有深度的天空像素，与照亮亮度、光晕亮度独立，不占用八灯预算、不进入光晕提取", 0, 8, Float.NaN, 1, 0, Float.NaN, Float.NaN),
		skyHoldTicks("天空峰值保持刻数；爆炸默认2刻，之后开始淡出；只作用于天空染色，不改变光晕与照亮", 0, 40, Float.NaN, 2, 0, Float.NaN, Float.NaN),
		skyFadeTicks("天空淡出刻数；爆炸默认38刻，保持结束后按三次平滑降到0；天空寿命=保持+淡出，只作用于天空染色", 0, 640, Float.NaN, 38, 0, Float.NaN, Float.NaN),
		skyContract("天空收拢幅度；爆炸默认1，0只整体变暗、1在熄灭时只留爆心方向；只改变天空染色的方向分布，不改变照亮、光晕或寿命", 0, 1, Float.NaN, 1, 1, Float.NaN, Float.NaN),
		red("环境光红色倍率；最终颜色限制为0～1", 0, 16, Float.NaN, 1, 1, 1, Float.NaN),
		green("环境光绿色倍率；最终颜色限制为0～1", 0, 16, Float.NaN, 1, 1, 1, Float.NaN),
		blue("环境光蓝色倍率；最终颜色限制为0～1", 0, 16, Float.NaN, 1, 1, 1, Float.NaN),
		surface("表面受光倍率；0关闭表面和烟雾受光，不改变光晕", 0, 16, Float.NaN, 1, 1, 1, Float.NaN),
		decayScale("照亮衰减倍率；照亮寿命=基础寿命/倍率，光晕曲线0～2同步、曲线3独立；最短1刻，0按0.05慢速淡出", 0, 64, Float.NaN, 1, 1, Float.NaN, Float.NaN),
		/**
		 * The value is cast to int and used as an index into RVP_HaloDecayCurve.values(), which is
		 * why set accepts only whole numbers 0 to 3 here.
		 */
		haloDecayCurve("光晕曲线：0原有、1线性、2快降后保持、3高亮保持后淡出；爆炸默认3、发动机默认1；只影响光晕，全局显式设置可统一覆盖来源默认", 0, 3, 0, 3, 0, 1, Float.NaN),
		haloPeakHoldTicks("高亮保持刻数；爆炸默认5刻，之后从设定亮度平滑降至0；仅曲线3生效，不随照亮寿命倍率伸缩", 0, 40, 0, 5, 0, 0, Float.NaN),
		haloFadeOutTicks("高亮保持结束后的光晕淡出刻数；爆炸默认70刻，0自动使用照亮剩余寿命；仅曲线3生效，调长或调短都不改变环境照亮", 0, 640, 0, 70, 0, 0, Float.NaN),
		haloDropFraction("快降段占总寿命的比例；默认0.001，例如1.6秒光晕在1.6毫秒内降至低亮；仅曲线2生效", 0.001F, 0.5F, 0.001F, 0.001F, 0.001F, 0.001F, Float.NaN),
		haloLowBrightness("保持段相对初始光晕亮度的比例；默认0.1即10%，仅曲线2生效", 0, 1, 0.1F, 0.1F, 0.1F, 0.1F, Float.NaN),
		haloHoldUntil("低亮保持到的寿命比例；默认0.99，最后1%寿命柔和消失；仅曲线2生效", 0.5F, 0.99F, 0.99F, 0.99F, 0.99F, 0.99F, Float.NaN),
		coreIntensity("自发光核心亮度；爆炸默认40、发动机默认60000，HDR是显示前高亮数值，0会关闭对应核心（爆炸可只留外围光团）", 0, 60000, Float.NaN, 40, Float.NaN, 60000, Float.NaN),
		haloIntensity("喷焰外围橙焰亮度；默认5，0关闭外围橙焰，不改变广域橙晕；爆炸核心光团请用 coreHaloIntensity", 0, 60000, Float.NaN, Float.NaN, Float.NaN, 5, Float.NaN),
		coreHaloIntensity("核心外围光团亮度；爆炸默认40，0关闭光团但白热核心仍显示；与喷焰 haloIntensity 相互独立", 0, 60000, Float.NaN, 40, Float.NaN, Float.NaN, Float.NaN),
		coreRadius("自发光核心半径（参考当量下、出生时的最大格数）；爆炸默认0.8格，0关闭整个核心，实际半径=本值×coreRadiusScale×基础半径倍数×(1-coreShrink×寿命进度)", 0, 64, Float.NaN, 0.8F, Float.NaN, Float.NaN, Float.NaN),
		coreRadiusScale("核心半径当量倍率；爆炸默认1，实际半径按基础半径/12线性缩放（当量越大核心越大），0固定为参考值、越大越夸张", 0, 8, Float.NaN, 1, Float.NaN, Float.NaN, Float.NaN),
		coreShrink("核心缩小幅度；爆炸默认0.3，寿命终点缩到出生半径的(1-幅度)，0保持固定、1缩到中心；同时作用于外围光团，不改变亮度或光照", 0, 1, Float.NaN, 0.3F, Float.NaN, Float.NaN, Float.NaN),
		coreHaloRadius("核心外围光团半径（参考当量下、出生时的最大格数）；爆炸默认10格，实际半径=本值×coreHaloScale×基础半径倍数×(1-coreShrink×寿命进度)", 0, 128, Float.NaN, 10, Float.NaN, Float.NaN, Float.NaN),
		coreHaloScale("核心光团当量缩放；爆炸默认1，按基础半径/12线性缩放，0固定为参考值；与 coreRadiusScale 独立", 0, 8, Float.NaN, 1, Float.NaN, Float.NaN, Float.NaN),
		worldHaloIntensity("广域光晕独立亮度；爆炸默认0.6、发动机默认0.4，爆炸0关闭其光晕，发动机0只关闭广域橙晕，不改变照亮", 0, 60000, Float.NaN, 0.6F, Float.NaN, 0.4F, Float.NaN),
		/**
		 * Only the bloom group has a default, so only bloom can be tuned with this.
		 */
		inputPeak("喷焰进入模糊光晕的亮度上限；不改变白热核心与广域橙晕", 0.00001F, 60000, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 12),
		blurScale("各层柔化范围倍率；0关闭额外高斯模糊，仍保留缩放过滤", 0, 32, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1),
		nearStrength("近层光晕强度倍率；0关闭贴近亮焰的两层扩散，不改变远层", 0, 256, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1),
		farStrength("远层光晕强度倍率；0关闭向周围消散的两层辉光，不改变近层", 0, 256, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1),
		/**
		 * This and the parameters below it have a default only in the global group.
		 */
		distanceScale("环境光观察距离倍率；最终限制为1～32768格，喷焰与天空散射不受此预算限制", 0.0001F, 128, 1, Float.NaN, Float.NaN, Float.NaN, Float.NaN),
		skyDistance("天空散射专用距离预算，单位格；默认2048，0表示沿用普通距离预算（maxDistance+可见半径）；只放宽/收紧天空染色，不影响照亮、光晕与核心", 0, 32768, 2048, Float.NaN, Float.NaN, Float.NaN, Float.NaN),
		smokeBrightness("烟雾及炮口特殊贴图的受光倍率；0关闭这层受光", 0, 256, 1, Float.NaN, Float.NaN, Float.NaN, Float.NaN),
		airBurstClearance("空中起爆离地高度门槛，单位格；默认100，0表示不限制（贴地爆炸也生成光源）；只控制爆炸屏幕光源是否创建，粒子、声音与其它视觉工厂不受影响", 0, 32768, 100, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
		// defaults are indexed by Group ordinal; NaN marks a group the parameter does not apply to
		public final String description; public final float min,max; private final float[]defaults; Parameter(String description,float min,float max,float...defaults){this.description=description;this.min=min;this.max=max;this.defaults=defaults;} public float defaultValue(Group g){return defaults[g.ordinal()];} public boolean supports(Group g){return Float.isFinite(defaultValue(g));} public boolean toggle(){return this==enabled||this==ambientEnabled;} public boolean haloTimeline(){return this==haloDecayCurve||this==haloPeakHoldTicks||this==haloFadeOutTicks||this==haloDropFraction||this==haloLowBrightness||this==haloHoldUntil;}
	}

	/**
	 * radius and haloRadius clamp to MAX_TUNED_RADIUS, and coreEmission clamps to a sixteenth of
	 * it, which is 512.
	 */
	public static final float MAX_TUNED_RADIUS=8192; public static final double MAX_TUNED_DISTANCE=32768.0;
	/**
	 * The maps are never changed in place. Each writer replaces the whole map, so a reader can
	 * take one snapshot and use it safely.
	 */
	private static volatile Map<Group,Map<Parameter,Float>> overrides=Map.of();
	private RVP_LightRuntimeTuning(){}
	/**
	 * For a group the parameter does not apply to, the result is NaN, because set never stores an
	 * override for such a pair.
	 */
	public static float get(Group g,Parameter p){return getOrDefault(g,p,defaultValue(g,p));}
	/**
	 * For halo-timeline parameters, a global override replaces a group's own default. The order of
	 * precedence is group override, then global override, then group default. For example, setting
	 * global haloDecayCurve to 1 changes explosion from 3 to 1, unless explosion has its own
	 * override.
	 */
	public static float defaultValue(Group g,Parameter p){return g!=Group.global&&p.supports(g)&&p.haloTimeline()?getOrDefault(Group.global,p,p.defaultValue(g)):p.defaultValue(g);}
	/**
	 * A null group falls back to global. The peak-hold curve works in absolute ticks from age, so
	 * life only matters through haloFadeOutTicks. The other curves get age/life as progress, and
	 * that value is not clamped here.
	 */
	public static float haloFade(Group g,double age,float life,float coded){var tuningGroup=g==null?Group.global:g;int curve=(int)get(tuningGroup,Parameter.haloDecayCurve);var decay=RVP_HaloDecayCurve.values()[curve];if(decay==RVP_HaloDecayCurve.PEAK_HOLD_FADE)return RVP_HaloDecayCurve.peakHoldFade(age,get(tuningGroup,Parameter.haloPeakHoldTicks),haloFadeOutTicks(tuningGroup,life));float progress=(float)(age/life);return decay.fade(progress,coded,get(tuningGroup,Parameter.haloDropFraction),get(tuningGroup,Parameter.haloLowBrightness),get(tuningGroup,Parameter.haloHoldUntil));}
	/**
	 * With the explosion defaults (curve 3, hold 5, fade-out 70), the halo lasts 75 ticks whatever
	 * the light's life is. The other curves simply last for life.
	 */
	public static float haloDurationTicks(Group g,float life){var tuningGroup=g==null?Group.global:g;return get(tuningGroup,Parameter.haloDecayCurve)==RVP_HaloDecayCurve.PEAK_HOLD_FADE.ordinal()?get(tuningGroup,Parameter.haloPeakHoldTicks)+haloFadeOutTicks(tuningGroup,life):life;}
	/**
	 * A fade-out of 0 means the time left after the hold, but never less than 1 tick. For example,
	 * life 40 with hold 5 gives 35, and life 3 with hold 5 gives 1.
	 */
	private static float haloFadeOutTicks(Group g,float life){float configured=get(g,Parameter.haloFadeOutTicks);return configured>0?configured:Math.max(1,life-get(g,Parameter.haloPeakHoldTicks));}
	public static float getOrDefault(Group g,Parameter p,float value){return overrides.getOrDefault(g,Map.of()).getOrDefault(p,value);}
	/**
	 * If validation fails, nothing is changed and the exception text lists the allowed range. The
	 * new group map and the outer map are fully built and copied before the single volatile write,
	 * so no reader sees them half updated.
	 */
	public static synchronized void set(Group g,Parameter p,float value){if(!p.supports(g)||!Float.isFinite(value)||value<p.min||value>p.max||(p.toggle()&&value!=0&&value!=1)||(p==Parameter.haloDecayCurve&&(value!=Math.rint(value))))throw new IllegalArgumentException("参数不适用或数值越界："+g+"."+p+"，允许 "+p.min+"～"+p.max+(p.toggle()?"，开关只接受0或1":"")+(p==Parameter.haloDecayCurve?"，曲线只接受整数0、1、2、3":""));var next=new EnumMap<Group,Map<Parameter,Float>>(Group.class);next.putAll(overrides);var groupValues=new EnumMap<Parameter,Float>(Parameter.class);groupValues.putAll(next.getOrDefault(g,Map.of()));groupValues.put(p,value);next.put(g,Map.copyOf(groupValues));overrides=Map.copyOf(next);}
	/**
	 * reset(g, null) drops every override for the group. Removing a group's last parameter also
	 * removes the group entry, so overrides() never holds empty group maps.
	 */
	public static synchronized void reset(){overrides=Map.of();} public static synchronized void reset(Group g,Parameter p){var next=new EnumMap<Group,Map<Parameter,Float>>(Group.class);next.putAll(overrides);if(p==null)next.remove(g);else{var groupValues=new EnumMap<Parameter,Float>(Parameter.class);groupValues.putAll(next.getOrDefault(g,Map.of()));groupValues.remove(p);if(groupValues.isEmpty())next.remove(g);else next.put(g,Map.copyOf(groupValues));}overrides=Map.copyOf(next);}
	/**
	 * The returned map is the immutable snapshot itself. In radius, the explosion default scale of
	 * 20 turns base 4 into 80, and the result is kept between 0 and 8192.
	 */
	public static Map<Group,Map<Parameter,Float>>overrides(){return overrides;} public static float radius(Group g,float radius){return Math.min(MAX_TUNED_RADIUS,Math.max(0,radius*scale(g,Parameter.radiusScale)));}
	/**
	 * scale treats NaN as 1, so groups with no radius default, such as global or bloom, pass the
	 * radius through unchanged. The muzzle default of 0 gives a halo radius of 0.
	 */
	public static float haloRadius(Group g,float radius){return Math.min(MAX_TUNED_RADIUS,Math.max(0,radius*scale(g,Parameter.haloRadiusScale)));} private static float scale(Group g,Parameter p){float v=get(g,p);return Float.isFinite(v)?v:1;}
	/**
	 * The shrink factor is 1 − k·(1 − fade), with fade clamped to 0 to 1. For explosion k = 0.1
	 * and fade 0.4, this gives 0.94. A null group, a missing or non-positive k, or a non-finite
	 * fade all give 1.
	 */
	public static float haloShrinkFactor(Group g,float haloFade){float k=g==null?Float.NaN:get(g,Parameter.haloShrink);if(!Float.isFinite(k)||k<=0||!Float.isFinite(haloFade))return 1;float f=Math.max(0,Math.min(1,haloFade));return 1-k*(1-f);}
	public static float sampledHaloRadius(Group g,float baseRadius,float haloFade){return haloRadius(g,baseRadius)*haloShrinkFactor(g,haloFade);}
	/**
	 * The hold is clamped to 0 to 40 and the fade to 0 to 640, with a fade of at least 1 tick,
	 * matching skyDurationTicks. A group with no sky peak, or a peak of 0 (muzzle), returns 0.
	 */
	public static float skyFade(Group g,double age){float peak=g==null?Float.NaN:get(g,Parameter.skyPeakBrightness);if(!Float.isFinite(peak)||peak<=0||!Double.isFinite(age))return 0;float hold=Math.max(0,Math.min(40,get(g,Parameter.skyHoldTicks)));float fade=Math.max(0,Math.min(640,get(g,Parameter.skyFadeTicks)));return RVP_HaloDecayCurve.peakHoldFade(age,hold,Math.max(1,fade));}
	/**
	 * With the explosion defaults this is 2 + 38 = 40 ticks. It is 0 when the peak is missing or
	 * 0.
	 */
	public static float skyDurationTicks(Group g){if(g==null)return 0;float peak=get(g,Parameter.skyPeakBrightness),hold=get(g,Parameter.skyHoldTicks),fade=get(g,Parameter.skyFadeTicks);if(!Float.isFinite(peak)||peak<=0||!Float.isFinite(hold)||!Float.isFinite(fade))return 0;return Math.max(0,Math.min(40,hold))+Math.max(1,Math.min(640,fade));}
	public static float skyIntensity(Group g,double age){float peak=g==null?Float.NaN:get(g,Parameter.skyPeakBrightness);return Float.isFinite(peak)&&peak>0?peak*skyFade(g,age):0;}
	/**
	 * Spread is 1 − c·(1 − skyFade). For explosion, where c = 1, it falls from 1 at the peak to 0
	 * once the fade ends. Muzzle has c = 1 but peak 0, so its spread is 0. Groups without
	 * skyContract get 1.
	 */
	public static float skySpread(Group g,double age){float c=g==null?Float.NaN:get(g,Parameter.skyContract);if(!Float.isFinite(c)||!Double.isFinite(age))return 1;float fade=skyFade(g,age);return 1-Math.max(0,Math.min(1,c))*(1-fade);}
	/**
	 * Returns null when nothing would be drawn. The reference is baseRadius/12, so base 24 gives
	 * 2. With explosion defaults the core is 0.8×1×2=1.6 at birth and 1.12 at the end (shrink
	 * factor 0.7), and the outer glow is 10×1×2×0.7=14. Radii are capped at 512, the glow is never
	 * smaller than the core, and the shrink factor is floored at 0.05. A scale of 0 keeps that radius at
	 * its reference value (0.8 and 10 at birth), whatever the base radius.
	 */
	public static RVP_LightParameters.EngineEmission coreEmission(Group g,float baseRadius,float progress,float haloFade){if(g==null||!Float.isFinite(progress)||!Float.isFinite(haloFade)||haloFade<=0)return null;float coreRadius=get(g,Parameter.coreRadius),coreScale=get(g,Parameter.coreRadiusScale),haloRadiusValue=get(g,Parameter.coreHaloRadius),haloScale=get(g,Parameter.coreHaloScale),shrink=get(g,Parameter.coreShrink),coreIntensity=get(g,Parameter.coreIntensity),haloIntensity=get(g,Parameter.coreHaloIntensity);if(!Float.isFinite(coreRadius)||coreRadius<=0||!Float.isFinite(coreScale)||!Float.isFinite(coreIntensity)||!Float.isFinite(haloIntensity)||(coreIntensity<=0&&haloIntensity<=0))return null;float reference=Float.isFinite(baseRadius)&&baseRadius>0?baseRadius/12:1;float shrinkProgress=(Float.isFinite(shrink)?Math.max(0,Math.min(1,shrink)):0)*Math.max(0,Math.min(1,progress));float shrinkFactor=Math.max(0.05F,1-shrinkProgress);float core=Math.min(MAX_TUNED_RADIUS/16,coreRadius*(coreScale>0?Math.min(8,coreScale)*reference:1)*shrinkFactor);float halo=Math.min(MAX_TUNED_RADIUS/16,Math.max(core,(Float.isFinite(haloRadiusValue)?haloRadiusValue:0)*(Float.isFinite(haloScale)?(haloScale>0?Math.min(8,haloScale)*reference:1):0)*shrinkFactor));return new RVP_LightParameters.EngineEmission(core,halo,coreIntensity*Math.max(0,Math.min(1,haloFade)),haloIntensity*Math.max(0,Math.min(1,haloFade)));}
	/**
	 * Colour channels are scaled and capped at 1. Radius goes through radius(), and intensity is
	 * multiplied by the group's brightness. The engine group keeps its base decay, while other
	 * groups divide lifetime by multiplying decay by decayScale. Duration, merge window, bloom,
	 * volumetric strength and block light pass through unchanged.
	 */
	public static RVP_LightParameters apply(Group g,RVP_LightParameters base){return new RVP_LightParameters(base.enabled(),Math.min(1,base.red()*scale(g,Parameter.red)),Math.min(1,base.green()*scale(g,Parameter.green)),Math.min(1,base.blue()*scale(g,Parameter.blue)),radius(g,base.radius()),base.intensity()*get(g,Parameter.brightness),base.durationTicks(),base.mergeWindowTicks(),base.surfaceWeight()*scale(g,Parameter.surface),base.decay()*(g==Group.engine?1:scale(g,Parameter.decayScale)),base.bloom(),base.volumetricStrength(),base.blockLightLevel());}
}
