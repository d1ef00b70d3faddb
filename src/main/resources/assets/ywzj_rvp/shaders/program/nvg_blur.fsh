#version 150

uniform sampler2D DiffuseSampler;
uniform vec2 OutSize;
uniform vec2 BlurDir;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 step = BlurDir / OutSize;
    fragColor = (texture(DiffuseSampler, texCoord - step) + texture(DiffuseSampler, texCoord) * 2.0
            + texture(DiffuseSampler, texCoord + step)) * 0.25;
}
