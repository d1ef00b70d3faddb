// Stand-in for SimpleBedrockModel's BedrockCube: a cube's origin corner and size.
package com.github.mcmodderanchor.simplebedrockmodel.v1.common.model;

public record BedrockCube(float x, float y, float z, float width, float height, float depth) {
}
