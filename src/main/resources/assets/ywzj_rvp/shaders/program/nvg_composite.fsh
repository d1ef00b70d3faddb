#version 150

uniform sampler2D DiffuseSampler;
uniform sampler2D BlurSampler;
uniform float Time;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 scene = texture(DiffuseSampler, texCoord).rgb + texture(BlurSampler, texCoord).rgb * 0.5;
    float luminance = dot(scene, vec3(0.299, 0.587, 0.114));
    fragColor = vec4(vec3(0.1, 1.0, 0.2) * luminance, 1.0);
}
