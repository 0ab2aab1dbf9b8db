/*
 * Stand-in for the GLGraphics library's renderer: the software PGraphicsOpenGL stand-in.
 */
package codeanticode.glgraphics;

import processing.opengl.PGraphicsOpenGL;

public class GLGraphics extends PGraphicsOpenGL {
}
