/*
 * Named counters that render code adds to while a performance session runs; each constant carries
 * the snake_case id string used to label it.
 */
package org.zenmerio.rvp.client.performance;

public enum RVP_RenderMetric {
    DRAW_CALLS("draw_calls"),
    POST_PASSES("post_passes"),
    PIXELS("submitted_pixels_upper_bound"),
    RAY_SAMPLES("ray_samples_upper_bound"),
    COPIES("copies"),
    COPY_BYTES("copy_destination_bytes_estimate"),
    ITEMS("submitted_items"),
    GUI_QUADS("gui_quads"),
    UPLOAD_BYTES("upload_bytes_estimate"),
    ALLOCATION_BYTES("texture_allocation_bytes_estimate");

    /**
     * Label for the metric, set once per constant.
     */
    public final String id;

    RVP_RenderMetric(String id) {
        this.id = id;
    }
}
