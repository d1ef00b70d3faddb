#version 150

uniform sampler2D InputTexture;
uniform sampler2D BloomTexture;
uniform int Mode;
uniform vec2 Direction;
uniform vec2 LayerWeights;
uniform vec2 ScreenSize;

in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
}
