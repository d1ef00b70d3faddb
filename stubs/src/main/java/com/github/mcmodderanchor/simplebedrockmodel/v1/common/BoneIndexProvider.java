// Stand-in for SimpleBedrockModel's BoneIndexProvider: bone name to bone index (-1 when absent).
package com.github.mcmodderanchor.simplebedrockmodel.v1.common;

public interface BoneIndexProvider {
    int getIndex(String boneName);
}
