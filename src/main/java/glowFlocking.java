/*
 * Runs a 3D flocking simulation of twenty boids inside a cube spanning -400 to 400 on each axis,
 * using a uniform grid of cells to find neighbours quickly and drawing each boid as a small
 * coloured circle. setup must run before draw: it picks a colour, builds the grid, and creates
 * boids at random positions and velocities, each filing itself into its grid cell. It also fills a
 * radial falloff image whose size sets the offsets used when drawing. Each draw call updates every
 * boid before rendering any, so all boids move before any are drawn. On update a boid asks the
 * grid for neighbours, steers by separation, alignment and cohesion, moves, wraps around the cube,
 * and changes grid cell when its index changes.
 */
import java.util.ArrayList;

import javax.media.opengl.GL;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.opengl.PGraphicsOpenGL;

public class glowFlocking {
  PGraphicsOpenGL pgl;
  GL gl;
  GridBoid[] gb;
  Grid gr;
  int numBoids;
  float bufferX, bufferY;
  PImage p;
  float ax, ay;
  PApplet applet;
  /**
   * Replaced in setup by a random light colour with each channel between 150 and 255.
   */
  int color = 255;

  public void setup(PApplet applet) {
    color = applet.color(applet.random(150, 255), applet.random(150, 255), applet.random(150, 255));
    numBoids = 20;
    // Ten cells across 800 units gives 10x10x10 cells of width 80, and Grid sets r2 to 80 squared
    // (6400), so the neighbour radius equals one cell width and scanning the 3x3x3 block of cells
    // around a boid covers it.
    gr = new Grid(10, new PVector(-400, -400, -400), new PVector(400, 400, 400));
    gb = new GridBoid[numBoids];
    for (int i=0; i<numBoids; i++) {
      gb[i] = new GridBoid(new PVector(applet.random(-400, 400), applet.random(-400, 400), applet.random(-400, 400)), new PVector(applet.random(-1, 1), applet.random(-1, 1), applet.random(-1, 1)), gr, i);
    }
    applet.noFill();

    float glowKernelWidth = 100;
    float glowKernelDecayPower = 3;

    // The kernel reaches the distance where d cubed equals 100 times the width: cube root of 10000
    // is about 21.5, truncated to 21 and doubled to 42. At that distance brightness is
    // 25600/10100, about 2.5, against 256 at the centre.
    int reqGlowKernelSize = 2 * (int)PApplet.pow(100*glowKernelWidth, 1.0f/(glowKernelDecayPower));
    PApplet.println(reqGlowKernelSize+1);
    p = applet.createImage(reqGlowKernelSize, reqGlowKernelSize, PApplet.RGB);
    for (int i=0; i<reqGlowKernelSize; i++) {
      for (int j=0; j<reqGlowKernelSize; j++) {
        // Brightness is 256*100/(100+d^3), so it is 256 at the centre and about 23 at d=10. Pixels
        // are stored row-major with i as the column, and colour(bri, bri) sets grey and alpha to
        // the same value.
        float bri = 256*glowKernelWidth  / (glowKernelWidth + PApplet.pow(PApplet.dist(i, j, reqGlowKernelSize/2, reqGlowKernelSize/2), glowKernelDecayPower));
        p.pixels[i+reqGlowKernelSize*j] = applet.color(bri, bri);
      }
    }
  }

  public void draw(PGraphics g, boolean draw) {
    pgl = (PGraphicsOpenGL) g;
    gl = pgl.gl;

    g.pushMatrix();
    // Moves the origin to the screen centre so the cube, centred on zero, is drawn around it.
    g.translate(g.width/2, g.height/2, 0);

    for (int i=0; i<numBoids; i++) {
      gb[i].update();
    }
    for (int i=0; i<numBoids; i++) {
      gb[i].render(g);
    }

    g.popMatrix();
  }

  class Boid { 
    int id; 
    PVector pos; 
    PVector vel; 
    PVector acc; 
    PVector sep; 
    PVector ali; 
    PVector coh; 
    PVector flee; 
    PVector diff; 
    float maxForce; 
    float maxSpeed;

    Boid(PVector p, PVector v, int id) {
      pos = new PVector(p.x, p.y, p.z);
      vel = new PVector(v.x, v.y, v.z);
      acc = new PVector();
      sep = new PVector();
      ali = new PVector();
      coh = new PVector();
      diff = new PVector();
      this.id = id;
      maxForce = 0.05f; 
      maxSpeed = 2;
    }
    
    /**
     * Neighbour distances arrive squared, and each neighbour's pos is its position as seen across
     * any wrap, so forces act toward the nearest copy of the neighbour.
     */
    public void flock(ArrayList neighbors, float r2) {
      float alisum = 0;
      float sepsum = 0;
      sep.set(0, 0, 0);
      ali.set(0, 0, 0);
      coh.set(0, 0, 0);
      for (int i=0; i<neighbors.size(); i++) {
        GridBoidNeighbor gbn = (GridBoidNeighbor) neighbors.get(i);
        GridBoid neighbor = gbn.neighbor;
        float d2 = gbn.distance2;
        // d2 below a quarter of r2 means closer than half the radius (40 units). Dividing the
        // offset by d2 leaves a push of 1/d, e.g. 0.1 at d=10, so closer neighbours push harder.
        if (d2<0.25f*r2) {
          diff.set(pos.x-gbn.pos.x, pos.y-gbn.pos.y, pos.z-gbn.pos.z);
          diff.div(d2);
          sep.add(diff.x, diff.y, diff.z);
          sepsum++;
        }
        if (d2<r2) {
          coh.add(gbn.pos.x, gbn.pos.y, gbn.pos.z);
          diff.set(neighbor.vel.x, neighbor.vel.y, neighbor.vel.z);
          ali.add(diff);
          alisum++;
        }
      }
      if (sepsum>0) {
        // Separation becomes twice the average push and, unlike alignment and cohesion, is not
        // capped by maxForce.
        sep.div(0.5f*sepsum);
      }
      if (alisum > 0) {
        ali.div(alisum);
        // coh becomes the average neighbour position, which is copied into diff and used as the
        // steering target.
        coh.div(alisum);
        diff.set(coh.x, coh.y, coh.z);
        // coh is overwritten with the steering force towards the neighbours' centre
        steer(diff, coh);
      }

      // The averaged neighbour velocity is capped at 0.05 and added as acceleration as it stands,
      // not as a difference from this boid's own velocity.
      ali.limit(maxForce);    
      acc.add(sep);      
      acc.add(ali);      
      acc.add(coh);
    }

    /**
     * Euler step: velocity is capped at 2 per frame, and acc is cleared so the next flock call
     * starts from zero.
     */
    public void update() {
      vel.add(acc);
      vel.limit(maxSpeed);
      pos.add(vel);
      acc.set(0, 0, 0);

    }

    public void render(PGraphics g) {
      g.pushMatrix();
      g.translate(pos.x, pos.y, pos.z);
      g.rotateX(-ax);
      g.rotateY(-ay);
      g.scale(0.8f);
      // This offset and the ellipse centre cancel, so the circle of diameter 5 lands at the boid's
      // position, scaled by 0.8.
      g.translate(-p.width/2, -p.height/2, 0);
      g.fill(color);
      g.ellipse(p.width/2,p.height/2,5,5);
      g.popMatrix();
    } 

    /**
     * Desired velocity points at the target with magnitude maxSpeed^2/d, e.g. 4/40 = 0.1 at d=40.
     * Steering is desired minus current velocity, capped at maxForce. A target on the boid itself
     * gives zero steering instead of a division by zero.
     */
    public void steer(PVector target, PVector steer) {
      PVector desired = PVector.sub(target, pos);
      float d2 = PApplet.sq(desired.x)+PApplet.sq(desired.y)+PApplet.sq(desired.z);
      if (d2 > 0) {
        desired.div(d2);
        desired.mult(maxSpeed*maxSpeed);
        steer.set(desired.x-vel.x, desired.y-vel.y, desired.z-vel.z);
        steer.limit(maxForce);
      }
      else {
        steer.set(0, 0, 0);
      }
    }
  }

  /**
   * Keeps its grid index in step with its position, so Grid cells always list the boids inside
   * them.
   */
  class GridBoid extends Boid {
    PVector index; 
    PVector prevIndex;
    Grid parent;

    GridBoid(PVector p, PVector v, Grid g, int id) { 
      super(p, v, id); 
      parent=g; 
      index = new PVector(); 
      prevIndex = new PVector(); 
      parent.getIndex(p, index); 
      parent.add(this, index);
    }

    public void update() {
      prevIndex.set(index.x, index.y, index.z);
      super.flock(parent.getNeighbors(this, true), parent.r2);
      super.update();
      // Wrapping before getIndex keeps the index inside the grid.
      parent.wrap(pos);
      parent.getIndex(pos, index);
      // Re-filing only when the cell changes avoids list removal and insertion on most frames.
      if (index.x!=prevIndex.x||index.y!=prevIndex.y||index.z!=prevIndex.z) {
        parent.remove(this, prevIndex);
        parent.add(this, index);
      }
    }
  }

  /**
   * Pairs a neighbour with its squared distance and its position as seen from the querying boid,
   * which may be shifted by one cube length.
   */
  class GridBoidNeighbor {
    GridBoid neighbor;
    float distance2;
    PVector pos;
    GridBoidNeighbor(GridBoid b, float d2, PVector p) {
      neighbor = b;
      distance2 = d2;
      pos = p;
    }
  }

  /**
   * Cells are stored flat at x + limits.x*(y + limits.y*z).
   */
  class Grid {
    GridCell[] cells;
    PVector limits, min, max;
    float r2;
    Grid(int w, PVector min, PVector max) {
      this.min = new PVector(min.x, min.y, min.z);
      this.max = new PVector(max.x, max.y, max.z);
      limits = new PVector(w, w, w);
      r2 = PApplet.sq((max.x-min.x)/w);
      // The y and z cell counts are scaled to the x cell width and rounded, so cells stay near
      // cubic. For the 800 cube all three counts are 10.
      limits.y = (int)(w*(max.y-min.y)/(max.x-min.x)+0.5f);
      limits.z = (int)(w*(max.z-min.z)/(max.x-min.x)+0.5f);
      cells = new GridCell[(int)limits.x*(int)limits.y*(int)limits.z];
      for (int i=0; i<(int)limits.x*(int)limits.y*(int)limits.z; i++) {
        cells[i] = new GridCell();
      }
    }

    /**
     * Shifts each axis by one cube length, which handles overshoot of less than a full cube per
     * step.
     */
    public void wrap(PVector pos) {
      if (pos.x<min.x) {
        pos.x+=max.x-min.x;
      }
      if (pos.x>=max.x) {
        pos.x-=max.x-min.x;
      }
      if (pos.y<min.y) {
        pos.y+=max.y-min.y;
      }
      if (pos.y>=max.y) {
        pos.y-=max.y-min.y;
      }
      if (pos.z<min.z) {
        pos.z+=max.z-min.z;
      }
      if (pos.z>=max.z) {
        pos.z-=max.z-min.z;
      }
    }
    /**
     * Mirrors the position across the crossed wall and flips that velocity component, e.g. x=-405
     * becomes -395.
     */
    public void bounce(PVector pos, PVector vel) {
      if (pos.x<min.x) {
        vel.x*=-1;
        pos.x = 2*min.x-pos.x;
      }
      if (pos.x>=max.x) {
        vel.x*=-1;
        pos.x = 2*max.x-pos.x;
      }
      if (pos.y<min.y) {
        vel.y*=-1;
        pos.y = 2*min.y-pos.y;
      }
      if (pos.y>=max.y) {
        vel.y*=-1;
        pos.y = 2*max.y-pos.y;
      }
      if (pos.z<min.z) {
        vel.z*=-1;
        pos.z = 2*min.z-pos.z;
      }
      if (pos.z>=max.z) {
        vel.z*=-1;
        pos.z = 2*max.z-pos.z;
      }
    }
    /**
     * The small subtraction puts a point exactly on a cell boundary into the lower cell: x=-320
     * gives 1.0 - 0.000001, which truncates to 0.
     */
    public void getIndex(PVector p, PVector result) {
      result.x = (int)( (p.x-min.x)/(max.x-min.x)*limits.x-0.000001f);
      result.y = (int)( (p.y-min.y)/(max.y-min.y)*limits.y-0.000001f);
      result.z = (int)( (p.z-min.z)/(max.z-min.z)*limits.z-0.000001f);
    }
    public void add(GridBoid b, PVector index) {
      // Logs the index and limits when the flat index would pass the last cell.
      if ((int)index.x + (int)limits.x*((int)index.y+(int)limits.y*(int)index.z)>(int)limits.x*(int)limits.y*(int)limits.z-1) {
        PApplet.println(""+index.x+" "+index.y+" "+index.z+" "+limits.x+" "+limits.y+" "+limits.z);
      }
      cells[(int)index.x + (int)limits.x*((int)index.y+(int)limits.y*(int)index.z)].add(b);
    }
    public void remove(GridBoid b, PVector index) {
      cells[(int)index.x + (int)limits.x*((int)index.y+(int)limits.y*(int)index.z)].remove(b);
    } 
    /**
     * Scans the 3x3x3 block of cells around b's cell and keeps boids with squared distance
     * strictly between 0 and r2. The zero test drops b itself and any boid at exactly its
     * position.
     */
    public ArrayList getNeighbors(GridBoid b, boolean wrap) {
      int lx = (int)b.index.x-1;
      int ux = (int)b.index.x+1;
      int ly = (int)b.index.y-1;
      int uy = (int)b.index.y+1;
      int lz = (int)b.index.z-1;
      int uz = (int)b.index.z+1;    
      ArrayList result = new ArrayList();
      if (wrap) {
        GridBoid potentialNeighbor;
        for (int i=lx; i<ux+1; i++) {
          for (int j=ly; j<uy+1; j++) {
            for (int k=lz;k<uz+1; k++) {

              // cells outside the grid wrap around to the opposite side
              float loci = (i<0)?i+(int)limits.x: (i>(int)limits.x-1)?i-limits.x:i;
              float locj = (j<0)?j+(int)limits.y: (j>(int)limits.y-1)?j-limits.y:j;
              float lock = (k<0)?k+(int)limits.z: (k>(int)limits.z-1)?k-limits.z:k;

              for (int m=0; m<cells[(int)(loci + limits.x*(locj+limits.y*lock))].boids.size(); m++) {
                potentialNeighbor = (GridBoid) cells[(int)(loci + limits.x*(locj+limits.y*lock))].boids.get(m);
                // Across a wrapped edge the candidate is moved by one cube length. For example, b
                // at x=-395 in cell 0 and a boid at 395 in cell 9 (visited as i=-1) are measured
                // at x=-405, 10 units apart.
                float locx = (i<0)?potentialNeighbor.pos.x-max.x+min.x: (i>(int)limits.x-1)?potentialNeighbor.pos.x+max.x-min.x:potentialNeighbor.pos.x; 
                float locy = (j<0)?potentialNeighbor.pos.y-max.y+min.y: (j>(int)limits.y-1)?potentialNeighbor.pos.y+max.y-min.y:potentialNeighbor.pos.y; 
                float locz = (k<0)?potentialNeighbor.pos.z-max.z+min.z: (k>(int)limits.z-1)?potentialNeighbor.pos.z+max.z-min.z:potentialNeighbor.pos.z; 
                float d2 = PApplet.sq(b.pos.x - locx)+PApplet.sq(b.pos.y - locy)+PApplet.sq(b.pos.z - locz);
                if (d2>0&&d2<r2) {
                  result.add(new GridBoidNeighbor(potentialNeighbor, d2, new PVector(locx, locy, locz)));
                }
              }
            }
          }
        }
        return result;
      } 
      else {
        GridBoid potentialNeighbor;
        for (int i=lx; i<ux+1; i++) {
          for (int j=ly; j<uy+1; j++) {
            for (int k=lz;k<uz+1; k++) {

              // Without wrapping, out-of-range indices are clamped to the edge cells, and
              // positions are used unshifted.
              float loci = (i<0)?0: (i>(int)limits.x-1)?limits.x-1:i;
              float locj = (j<0)?0: (j>(int)limits.y-1)?limits.y-1:j;
              float lock = (k<0)?0: (k>(int)limits.z-1)?limits.z-1:k;

              for (int m=0; m<cells[(int)(loci + limits.x*(locj+limits.y*lock))].boids.size(); m++) {
                potentialNeighbor = (GridBoid) cells[(int)(loci + limits.x*(locj+limits.y*lock))].boids.get(m);
                float locx = potentialNeighbor.pos.x; 
                float locy = potentialNeighbor.pos.y; 
                float locz = potentialNeighbor.pos.z; 
                float d2 = PApplet.sq(b.pos.x - locx)+PApplet.sq(b.pos.y - locy)+PApplet.sq(b.pos.z - locz);
                if (d2>0&&d2<r2) {
                  result.add(new GridBoidNeighbor(potentialNeighbor, d2, new PVector(locx, locy, locz)));
                }
              }
            }
          }
        }
        return result;
      }
    }

    /**
     * Prints each flat cell index with its boid count.
     */
    public void report() {
      for (int i = 0; i<limits.x*limits.y*limits.z; i++) {
        PApplet.println(""+i+" "+cells[i].boids.size());
      }
    }
  }

  class GridCell {
    ArrayList boids;
    GridCell() {
      boids = new ArrayList();
    }
    public void add(GridBoid b) {
      boids.add(b);
    }
    /**
     * Removes the first list entry equal to b.
     */
    public void remove(GridBoid b) {
      boids.remove(b);
    }
  }
}
