#version 150

// Video-loss snow: per-pixel noise, re-rolled about 30 times a second; mostly black with grey specks.
uniform float Time;
uniform vec2 Resolution;
uniform float Opacity;

in vec2 texCoord0;

out vec4 fragColor;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

void main() {
    vec2 pixel = floor(texCoord0 * Resolution);
    float frame = floor(Time * 30.0);
    float roll = hash(pixel + vec2(frame * 1.37, frame * 2.71));
    float gray = roll < 0.9 ? 0.0 : 0.25 + 0.6 * hash(pixel.yx + frame);
    fragColor = vec4(vec3(gray), Opacity);
}
