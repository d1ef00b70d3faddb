// Stand-in for blaze3d's Uniform (host): a named uniform of a shader program.
package com.mojang.blaze3d.shaders;

public class Uniform extends AbstractUniform {
    private final String name;

    public Uniform(String name) {
        this.name = name;
    }
}
