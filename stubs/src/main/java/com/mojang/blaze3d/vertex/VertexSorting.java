// Stand-in for blaze3d's VertexSorting (host): the two sortings as plain markers.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting f_276450_ = new VertexSorting() { };
    VertexSorting f_276633_ = new VertexSorting() { };
}
