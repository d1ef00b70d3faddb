#version 150

uniform sampler2D PassColor;
uniform sampler2D PassDepth;
uniform sampler2D WorldDepthCopy;
uniform vec2 PassToWorld;
uniform vec2 WorldToPass;

in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    fragColor = texture(PassColor, texCoord);
    gl_FragDepth = texture(WorldDepthCopy, texCoord).r;
}
