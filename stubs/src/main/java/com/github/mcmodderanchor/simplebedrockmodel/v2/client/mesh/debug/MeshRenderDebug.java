// Stand-in for SimpleBedrockModel's MeshRenderDebug: debug attributes switch (unset here).
package com.github.mcmodderanchor.simplebedrockmodel.v2.client.mesh.debug;

public final class MeshRenderDebug {
    public static volatile Object attributes;

    private MeshRenderDebug() {
    }
}
