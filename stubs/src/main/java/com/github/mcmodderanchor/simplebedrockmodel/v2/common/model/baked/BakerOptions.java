// Stand-in for SimpleBedrockModel's BakerOptions: options for baking a model (none held here).
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked;

public class BakerOptions {
}
