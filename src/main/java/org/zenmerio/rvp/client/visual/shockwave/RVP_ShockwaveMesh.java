/*
 * Builds an unindexed unit-sphere mesh of 16 latitude rings by 48 longitude segments, writing each
 * cell as four vertices in quad order, each vertex holding x, y, z, u and v.
 */
package org.zenmerio.rvp.client.visual.shockwave;

import net.minecraft.util.Mth;

public final class RVP_ShockwaveMesh {
	private static final int RINGS = 16;
	private static final int SEGMENTS = 48;

	private RVP_ShockwaveMesh() {
	}

	public static float[] buildSphereMesh() {
		// 16*48 cells * 4 vertices * 5 floats = 15360 floats.
		float[] vertices = new float[RINGS * SEGMENTS * 4 * 5];
		int offset = 0;
		for (int ring = 0; ring < RINGS; ring++) {
			float v0 = ring / (float) RINGS;
			float v1 = (ring + 1) / (float) RINGS;
			// Theta runs from 0 at +Y to pi at -Y; cells touching a pole have two coincident
			// vertices because sin(theta) is 0 there.
			float theta0 = (float) (Math.PI * v0);
			float theta1 = (float) (Math.PI * v1);
			for (int segment = 0; segment < SEGMENTS; segment++) {
				float u0 = segment / (float) SEGMENTS;
				float u1 = (segment + 1) / (float) SEGMENTS;
				float phi0 = (float) (Math.PI * 2.0D * u0);
				float phi1 = (float) (Math.PI * 2.0D * u1);
				offset = putVertex(vertices, offset, theta0, phi0, u0, v0);
				offset = putVertex(vertices, offset, theta1, phi0, u0, v1);
				offset = putVertex(vertices, offset, theta1, phi1, u1, v1);
				offset = putVertex(vertices, offset, theta0, phi1, u1, v0);
			}
		}
		return vertices;
	}

	private static int putVertex(float[] vertices, int offset, float theta, float phi, float u, float v) {
		float sinTheta = Mth.m_14031_(theta);
		vertices[offset++] = sinTheta * Mth.m_14089_(phi);
		vertices[offset++] = Mth.m_14089_(theta);
		vertices[offset++] = sinTheta * Mth.m_14031_(phi);
		vertices[offset++] = u;
		vertices[offset++] = v;
		return offset;
	}
}
