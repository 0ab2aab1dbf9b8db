/*
 * Stand-in for Processing 1.x's OpenGL renderer, which needs JOGL 1.1 natives and a GPU. It is
 * Processing's software 3D renderer; gl stays null because there is no GL context.
 */
package processing.opengl;

import javax.media.opengl.GL;

import processing.core.PGraphics3D;

public class PGraphicsOpenGL extends PGraphics3D {
	public GL gl;

	/**
	 * OpenGL maps textures accurately by itself; the software renderer's accurate mode garbles
	 * text, so that hint is left out.
	 */
	public void hint(int which) {
		if (which != ENABLE_ACCURATE_TEXTURES) {
			super.hint(which);
		}
	}
}
