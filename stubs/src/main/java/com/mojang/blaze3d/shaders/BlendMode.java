// Stand-in for blaze3d's BlendMode (host): a blend setting; lastApplied is the one writable static cache.
package com.mojang.blaze3d.shaders;

public class BlendMode {
    private static BlendMode lastApplied;
}
