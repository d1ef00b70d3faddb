#version 150

uniform vec4 CoreColor;
uniform vec4 EdgeColor;
uniform float HaloPower;
uniform float Intensity;

in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
}
