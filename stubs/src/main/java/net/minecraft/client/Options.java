// Stand-in for Minecraft's Options (host): the client settings the mod reads, at their defaults, and the movement
// keys forward (W) and back (S) that the vehicle mod reads.
package net.minecraft.client;

public class Options {
    public boolean f_92062_;
    public boolean f_92067_;
    /** keyUp */
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, "key.categories.movement");
    /** keyDown */
    public final KeyMapping f_92087_ = new KeyMapping("key.back", 83, "key.categories.movement");
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** fov */
    public OptionInstance<Integer> m_231837_() {
        return fov;
    }

    /** renderDistance */
    public OptionInstance<Integer> m_231984_() {
        return renderDistance;
    }

    /** getEffectiveRenderDistance */
    public int m_193772_() {
        return renderDistance.m_231551_();
    }

    /** getCameraType */
    public CameraType m_92176_() {
        return cameraType;
    }
}
