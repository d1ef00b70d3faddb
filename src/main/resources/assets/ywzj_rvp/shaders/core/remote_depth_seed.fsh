#version 150

uniform sampler2D WorldDepthCopy;
uniform sampler2D PreviousDepthCopy;
uniform vec2 WorldToPass;
uniform vec2 PreviousToPass;
uniform int HasPreviousDepth;

in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    gl_FragDepth = texture(WorldDepthCopy, texCoord).r;
    fragColor = vec4(0.0);
}
