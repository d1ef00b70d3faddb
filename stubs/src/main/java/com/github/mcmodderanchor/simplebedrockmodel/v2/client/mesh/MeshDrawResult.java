// Stand-in for SimpleBedrockModel's MeshDrawResult: outcome of a cached-mesh draw.
package com.github.mcmodderanchor.simplebedrockmodel.v2.client.mesh;

public enum MeshDrawResult {
    DRAWN(true, true),
    /** The stand-in's answer: nothing cached, caller draws itself (constant name guessed). */
    SKIPPED(false, false);

    private final boolean owned;
    private final boolean hasMesh;

    MeshDrawResult(boolean owned, boolean hasMesh) {
        this.owned = owned;
        this.hasMesh = hasMesh;
    }

    public boolean owned() {
        return owned;
    }

    public boolean hasMesh() {
        return hasMesh;
    }
}
