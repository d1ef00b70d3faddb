// Stand-in for MAE's Pose: a skeleton pose value (opaque here).
package com.maydaymemory.mae.basic;

public interface Pose {
}
