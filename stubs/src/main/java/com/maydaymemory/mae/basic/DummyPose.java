// Stand-in for MAE's DummyPose: the empty pose.
package com.maydaymemory.mae.basic;

public final class DummyPose implements Pose {
    public static final DummyPose INSTANCE = new DummyPose();

    private DummyPose() {
    }
}
