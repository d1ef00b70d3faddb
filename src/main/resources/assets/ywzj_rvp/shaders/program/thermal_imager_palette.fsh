#version 150

uniform sampler2D DiffuseSampler;
uniform sampler2D ThermalSampler;
uniform sampler2D SceneDepth;
uniform int ComposeScene;
uniform int Palette;
uniform vec4 SkyLight;
uniform vec2 ViewScale;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 color = ComposeScene == 1 ? texture(ThermalSampler, texCoord) : texture(DiffuseSampler, texCoord);
    float heat = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    fragColor = vec4(vec3(Palette == 1 ? 1.0 - heat : heat), 1.0);
}
