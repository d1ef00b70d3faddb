// Stand-in for SimpleBedrockModel's BedrockBone: a named bone with its parent, children and cubes.
package com.github.mcmodderanchor.simplebedrockmodel.v1.common.model;

import java.util.ArrayList;
import java.util.List;

public class BedrockBone {
    public final String name;
    public BedrockBone parent;
    public final List<BedrockCube> cubes = new ArrayList<>();
    private final List<BedrockBone> children = new ArrayList<>();

    public BedrockBone(String name) {
        this.name = name;
    }

    public List<BedrockBone> getChildren() {
        return children;
    }
}
