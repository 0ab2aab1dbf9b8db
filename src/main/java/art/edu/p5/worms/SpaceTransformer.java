/*
 * Moves worms between several offscreen surfaces when they cross an edge, treating the surfaces as
 * faces joined edge to edge. Each edge pairing is stored once and read in both directions.
 * getSpace detects which edge was crossed, finds the matching pairing, hands the worm its new
 * surface, rewrites its position on the entry edge, and turns its heading to match.
 */
package art.edu.p5.worms;

import codeanticode.glgraphics.GLGraphicsOffScreen;

import deadpixel.keystone.CornerPinSurface;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class SpaceTransformer {
  

  /**
   * Edge codes shared by isOut, the relation table and reorientation.
   */
  int U = 0;
  int D = 1;
  int L = 2;
  int R = 3;
  /**
   * Each entry is {space, exit edge, target space, entry edge, contiguo}.
   */
  ArrayList<int[]> rel = new ArrayList<int[]>();
  
  GLGraphicsOffScreen[] offscreens;
  
  CornerPinSurface[] surfaces = null;
  
  public SpaceTransformer(GLGraphicsOffScreen[] offscreens,CornerPinSurface[] surfaces){
    this.surfaces = surfaces;
    this.offscreens = offscreens;
    put(0, D, 1, U, 1);
    put(0, U, 1, D, 0);
    put(0, R, 2, D, 0);
    put(0, L, 2, U, 1);
    put(1, L, 2, R, 1);
    put(1, R, 2, L, 0);
   
  }
  
  /**
   * One entry serves both directions: leaving space via dir enters toSpace via toDir, and leaving
   * toSpace via toDir enters space via dir.
   */
  private void put(int space,int dir,int toSpace,int toDir,int contiguo){
    int[] entry = {space,dir,toSpace,toDir,contiguo};
    rel.add(entry);
  }
  
  /**
   * Vertical edges are tested first, so a point beyond a corner counts as U or D. Returns -1 while
   * inside the surface.
   */
  private int isOut(PGraphics graphics,PVector pos){
    if(pos.y < 0){
      return U;
    }
    if(pos.y > graphics.height){
      return D;
    }
    if(pos.x < 0){
      return L;
    }
    if(pos.x > graphics.width){
      return R;
    }
    return -1;
  }
  
  public void getSpace(Worm worm){
    int out = isOut(worm.graphics, worm.pos);
    if(out > -1){
    	
        
      // The first matching entry wins. For example, a worm in space 0 leaving by D matches entry
      // 0, moves to space 1 through its U edge, has y set to 0, and keeps its heading.
      for (int i=0; i< rel.size();i++){
        int[] data = rel.get(i);
        
        if(worm.space == data[0] && out == data[1]){
          int entrada = data[3];
          PGraphics entradaG = offscreens[data[2]];
          worm.change(entradaG);
          float angle = reorientation(worm,out,entrada,data[4],entradaG);
          // The heading is turned only after reorientation has rewritten the position for the new
          // surface.
          worm.acc.rotate(angle);
          worm.space = data[2];
          return;
        }
        if(worm.space == data[2] && out == data[3]){
          int entrada = data[1];
          PGraphics entradaG = offscreens[data[0]];
          worm.change(entradaG);
          float angle = reorientation(worm,out,entrada,data[4],entradaG);
          worm.acc.rotate(angle);
          worm.space = data[0];
          return;
        }
        
        
      }
    }
  }
  
  /**
   * Moves the worm onto the entry edge where needed and returns the angle to rotate its heading
   * by. For example, leaving by U and entering by L copies x into y, sets x to 0, and returns
   * HALF_PI, which turns heading (0,-1) into (1,0), moving right into the surface.
   */
  private float reorientation(Worm worm,int salida,int entrada,int contiguo,PGraphics entradaG){
    if(salida == U){
      if(entrada == U){
        return PApplet.PI;
      }else if(entrada == D){
        worm.pos.y = entradaG.height;
        return 0f;
      }else if(entrada == R){
      
        return PApplet.HALF_PI;
      }else if(entrada == L){
        worm.pos.y = worm.pos.x;
        worm.pos.x = 0;
        return PApplet.HALF_PI;
      }
    }else if(salida == D){
     
      if(entrada == U){
        worm.pos.y = 0;
        return 0f;
      }else if(entrada == D){
        return PApplet.HALF_PI;
      }else if(entrada == L){
        return PApplet.HALF_PI;
      }else if(entrada == R){
        worm.pos.y = worm.pos.x;
        worm.pos.x = entradaG.width;
        return PApplet.HALF_PI;
      }
      
    }else if(salida == L){
      if(entrada == L){
        return PApplet.PI;
      }else if(entrada == U){
        if(contiguo == 0 ){
         worm.pos.x = worm.pos.y;
         worm.pos.y = 0;
        }else{
          worm.pos.x = worm.pos.y;
          worm.pos.y = 0;
        }
        // Turns heading (-1,0) into (0,1), so the worm enters from the top moving down.
        return -PApplet.HALF_PI;
      }else if(entrada == D){
        return PApplet.HALF_PI;
      }else if(entrada == R){
        worm.pos.x = entradaG.width;
        return 0f;
      }
       
    }else if(salida == R){
      if(entrada == R){
        return PApplet.PI;
      }else if(entrada == U){
        
        return PApplet.HALF_PI;
      }else if(entrada == D){
        worm.pos.x = worm.pos.y;
        worm.pos.y = entradaG.height;
        
        return -PApplet.HALF_PI;
      }else if(entrada == L){
        if(contiguo == 1 ){
         worm.pos.x = 0f;
        }else{
          worm.pos.x = 0;
        }
        return 0f;
      }
    } 
    
    // Used for any pairing not listed above: no turn.
    return 0f;
  }
  
  
  
  
}
