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

	/**
	 * Text modes this renderer draws. Processing 1.2.1's P3D tests its current mode instead of the
	 * asked one, so an unknown mode would be taken and all later text would vanish.
	 */
	protected boolean textModeCheck(int mode) {
		return mode == MODEL || mode == SCREEN;
	}
}
