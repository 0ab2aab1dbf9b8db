/*
 * Stand-in for Processing 1.x's PVector: Debian's Processing 1.2.1 has no rotate(float), which the
 * worms call. This class takes the jar's place on the classpath, with only the members that the
 * project and Processing 1.2.1's own classes use.
 */
package processing.core;

public class PVector {
	public float x;
	public float y;
	public float z;

	public PVector() {
	}

	public PVector(float x, float y) {
		this(x, y, 0);
	}

	public PVector(float x, float y, float z) {
		set(x, y, z);
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public PVector get() {
		return new PVector(x, y, z);
	}

	private float mag() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	public void add(PVector v) {
		add(v.x, v.y, v.z);
	}

	public void add(float x, float y, float z) {
		set(this.x + x, this.y + y, this.z + z);
	}

	public static PVector sub(PVector a, PVector b) {
		return new PVector(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public void mult(float n) {
		set(x * n, y * n, z * n);
	}

	public void div(float n) {
		set(x / n, y / n, z / n);
	}

	public float dist(PVector v) {
		return sub(this, v).mag();
	}

	public void normalize() {
		float m = mag();
		if (m != 0 && m != 1) {
			div(m);
		}
	}

	public void limit(float max) {
		if (mag() > max) {
			normalize();
			mult(max);
		}
	}

	/** Turns x and y by the angle, in radians. */
	public void rotate(float angle) {
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		set(x * cos - y * sin, x * sin + y * cos, z);
	}
}
