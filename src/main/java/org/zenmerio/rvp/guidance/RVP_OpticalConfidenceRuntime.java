/*
 * Shares the active formula across threads, with one slot for the server and one for the client,
 * both starting at RVP_OpticalConfidenceFormula.DEFAULT. The fields are volatile, so a formula set
 * on one thread is seen by later reads on any other thread.
 */
package org.zenmerio.rvp.guidance;

/**
 * Holds the formulas currently in use on the server and on the client.
 */
public final class RVP_OpticalConfidenceRuntime {
    private static volatile RVP_OpticalConfidenceFormula server = RVP_OpticalConfidenceFormula.DEFAULT;
    private static volatile RVP_OpticalConfidenceFormula client = RVP_OpticalConfidenceFormula.DEFAULT;

    private RVP_OpticalConfidenceRuntime() {}

    public static RVP_OpticalConfidenceFormula server() {
        return server;
    }

    public static void setServer(RVP_OpticalConfidenceFormula formula) {
        server = formula;
    }

    public static RVP_OpticalConfidenceFormula client() {
        return client;
    }

    public static void setClient(RVP_OpticalConfidenceFormula formula) {
        client = formula;
    }
}
