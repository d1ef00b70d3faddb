// Stand-in for ApricityUI's Position: a point in document units.
package com.sighs.apricityui.layout;

public record Position(double x, double y) {
}
