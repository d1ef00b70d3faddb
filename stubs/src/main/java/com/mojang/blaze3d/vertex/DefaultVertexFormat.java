// Stand-in for blaze3d's DefaultVertexFormat (host): the named vertex layouts.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /**
     * Only a name; the real formats list their vertex elements.
     */
    public static final VertexFormat f_85813_ = new VertexFormat("PARTICLE");
    public static final VertexFormat f_85814_ = new VertexFormat("POSITION");
    public static final VertexFormat f_85815_ = new VertexFormat("POSITION_COLOR");
    public static final VertexFormat f_85817_ = new VertexFormat("POSITION_TEX");
    public static final VertexFormat f_85819_ = new VertexFormat("POSITION_TEX_COLOR");
    public static final VertexFormat f_85822_ = new VertexFormat("POSITION_TEX_COLOR_NORMAL");
}
