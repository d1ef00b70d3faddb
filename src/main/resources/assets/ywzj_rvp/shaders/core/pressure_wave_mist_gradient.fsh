#version 150

uniform sampler2D SceneColor;
uniform sampler2D SceneDepth;
uniform mat4 InverseProjection;
uniform mat3 ViewToWorld;
uniform vec2 ProjectionScale;
uniform vec2 ScreenSize;
uniform vec3 CenterView;
uniform vec2 Radii;
uniform float Brightness;
uniform float LifeFade;
uniform float Refraction;
uniform float Dispersion;
uniform float Age;
uniform vec3 NoiseOrigin;

in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
}
