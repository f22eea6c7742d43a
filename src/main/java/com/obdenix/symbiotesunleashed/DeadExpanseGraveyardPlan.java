/*
 * Plans, for one 16x16 chunk, the fossil skeletons, columns, gates and shrines of the Dead Expanse
 * as capsule and sphere shapes plus landmark points. forChunk lays three cell grids of different
 * sizes over the world. Each cell's content is drawn from a SplittableRandom seeded only by world
 * seed, cell index and a per-grid salt, so every chunk rebuilds the same structures and keeps just
 * the shapes whose bounds reach it. Builders place shapes in a rotated local frame (u along the
 * facing, v across, y above FLOOR_Y) through Basis, and add filters them into the lists that
 * Layout exposes read-only.
 */
package com.obdenix.symbiotesunleashed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SplittableRandom;

/** Deterministic Dead Expanse fossil-field planner. */
public final class DeadExpanseGraveyardPlan {
    /**
     * All builder y values are offsets above this world height; tube and ball add it.
     */
    public static final int FLOOR_Y = 90;
    /**
     * Cell edge lengths in blocks for the small-bones, major-landmark and graveyard grids; a
     * larger cell gives fewer structures per area.
     */
    private static final int SMALL_CELL = 320;
    private static final int MAJOR_CELL = 640;
    private static final int GRAVE_CELL = 1536;
    /**
     * Salts give each grid its own random stream, so cell (0,0) of one grid draws values unrelated
     * to cell (0,0) of another.
     */
    private static final long SMALL_SALT = 1409447626624419947L;
    private static final long MAJOR_SALT = -3253740076303836737L;
    private static final long GRAVE_SALT = -5753448308201320851L;

    public enum Material { FOSSIL, DARK_FOSSIL, PILLAR, CRACKED_PILLAR }
    public enum Kind { SMALL_BONES, HUMANOID_TITAN, BEAST_TITAN, ALIEN_TITAN, TITAN_COLUMN, RUINED_GATE, SHRINE }

    /**
     * A capsule (segment a to b swept by radius), or, when sphere is set, a ball around a alone;
     * the int bounds are its box grown by one more block per side, e.g. a=(0,90,0), b=(10,90,0),
     * radius 2 gives minX -3 and maxX 13.
     */
    public static final class Primitive {
        public final double ax, ay, az, bx, by, bz, radius;
        public final Material material;
        public final int minX, maxX, minY, maxY, minZ, maxZ;
        private final boolean sphere;

        private Primitive(double ax, double ay, double az, double bx, double by, double bz,
                          double radius, Material material, boolean sphere) {
            this.ax = ax; this.ay = ay; this.az = az; this.bx = bx; this.by = by; this.bz = bz;
            this.radius = radius; this.material = material; this.sphere = sphere;
            minX = (int) Math.floor(Math.min(ax, bx) - radius - 1.0);
            maxX = (int) Math.ceil(Math.max(ax, bx) + radius + 1.0);
            minY = (int) Math.floor(Math.min(ay, by) - radius - 1.0);
            maxY = (int) Math.ceil(Math.max(ay, by) + radius + 1.0);
            minZ = (int) Math.floor(Math.min(az, bz) - radius - 1.0);
            maxZ = (int) Math.ceil(Math.max(az, bz) + radius + 1.0);
        }

        /**
         * Tests only the XZ box against the chunk's block columns chunkX*16 to chunkX*16+15;
         * height is ignored.
         */
        public boolean intersectsChunk(int chunkX, int chunkZ) {
            int x = chunkX * 16, z = chunkZ * 16;
            return maxX >= x && minX <= x + 15 && maxZ >= z && minZ <= z + 15;
        }

        public boolean contains(int x, int y, int z) {
            // Measures from the block centre (hence +0.5) to the nearest point on the segment: t
            // is the clamped projection, forced to 0 for spheres or a near-zero segment. Example
            // a=(0,90,0), b=(10,90,0), radius 2, block (5,91,0): t=0.55, offset (0,1.5,0.5),
            // squared distance 2.5 <= 4, so inside.
            double px = x + 0.5 - ax, py = y + 0.5 - ay, pz = z + 0.5 - az;
            double tx = bx - ax, ty = by - ay, tz = bz - az;
            double len = tx * tx + ty * ty + tz * tz;
            double t = sphere ? 0.0 : len > 1.0E-9 ? Math.max(0.0, Math.min(1.0, (px * tx + py * ty + pz * tz) / len)) : 0.0;
            double dx = px - t * tx, dy = py - t * ty, dz = pz - t * tz;
            return dx * dx + dy * dy + dz * dz <= radius * radius;
        }
    }

    public static final class Landmark {
        public final Kind kind; public final int x, z;
        private Landmark(Kind kind, int x, int z) { this.kind = kind; this.x = x; this.z = z; }
    }

    /**
     * Read-only views over the lists the plan filled; the plan object is dropped after forChunk,
     * so nothing else holds them.
     */
    public static final class Layout {
        public final List<Primitive> parts; public final List<Landmark> landmarks;
        private Layout(List<Primitive> p, List<Landmark> l) {
            parts = Collections.unmodifiableList(p); landmarks = Collections.unmodifiableList(l);
        }
    }

    /**
     * parts holds only shapes whose box overlaps this chunk (see add); landmarks holds every
     * structure whose cell passed the reach test, even if none of its shapes land here.
     */
    private final List<Primitive> parts = new ArrayList<>();
    private final List<Landmark> landmarks = new ArrayList<>();
    /**
     * loX..hiX and loZ..hiZ are the inclusive block bounds of the target chunk.
     */
    private final int chunkX, chunkZ, loX, hiX, loZ, hiZ;

    private DeadExpanseGraveyardPlan(int chunkX, int chunkZ) {
        this.chunkX = chunkX; this.chunkZ = chunkZ;
        loX = chunkX * 16; hiX = loX + 15; loZ = chunkZ * 16; hiZ = loZ + 15;
    }

    public static Layout forChunk(long seed, int cx, int cz) {
        DeadExpanseGraveyardPlan p = new DeadExpanseGraveyardPlan(cx, cz);
        // The grids run in a fixed order, so output lists put small bones first, then major
        // landmarks, then graveyards.
        p.cells(seed, SMALL_CELL, SMALL_SALT, 0);
        p.cells(seed, MAJOR_CELL, MAJOR_SALT, 1);
        p.cells(seed, GRAVE_CELL, GRAVE_SALT, 2);
        return new Layout(p.parts, p.landmarks);
    }

    /**
     * Xor-shift and multiply rounds so nearby inputs, such as neighbouring cell indices, give
     * unrelated 64-bit outputs.
     */
    private static long mix(long x) {
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }

    private static long cellHash(long seed, int cellX, int cellZ, long salt) {
        // Each index is multiplied by its own constant and mixed separately before combining, so
        // cells (x,z) and (z,x) hash differently.
        return mix(seed ^ salt ^ mix(cellX * 0x9E3779B97F4A7C15L) ^ mix(cellZ * 0xC2B2AE3D27D4EB4FL));
    }

    private static boolean within(int x, int z, int cx, int cz, int radius) {
        // Square range test on x and z, not a circular distance.
        return Math.abs(x - cx) <= radius && Math.abs(z - cz) <= radius;
    }

    private void cells(long seed, int size, long salt, int scale) {
        // Finds the cell holding the chunk centre and visits its 3x3 neighbourhood; e.g. chunk 20
        // at size 320 has centre x 328, floorDiv gives cell 1, so cells 0 to 2 are tried.
        int cellX = Math.floorDiv(loX + 8, size), cellZ = Math.floorDiv(loZ + 8, size);
        for (int ix = cellX - 1; ix <= cellX + 1; ix++) for (int iz = cellZ - 1; iz <= cellZ + 1; iz++) {
            // A fresh generator per cell, drawn in the same order whichever chunk asks, keeps a
            // cell's structure identical in every chunk it touches.
            SplittableRandom random = new SplittableRandom(cellHash(seed, ix, iz, salt));
            int margin = scale == 2 ? 250 : scale == 1 ? 145 : 55;
            // The margin keeps centres off cell edges: at size 320 and margin 55, x spans
            // ix*320+55 to ix*320+264.
            int x = ix * size + margin + random.nextInt(size - margin * 2);
            int z = iz * size + margin + random.nextInt(size - margin * 2);
            int radius = scale == 2 ? 380 : scale == 1 ? 255 : 48;
            // Skips cells whose structure centre lies farther than its reach plus 12 from the
            // chunk centre in x or z.
            if (!within(x, z, loX + 8, loZ + 8, radius + 12)) continue;
            // About 78, 88 and 82 percent of cells on the three grids produce a structure.
            if (scale == 0) { if (random.nextInt(100) < 78) smallBones(x, z, random); }
            else if (scale == 1) { if (random.nextInt(100) < 88) major(x, z, random); }
            else { if (random.nextInt(100) < 82) graveyard(x, z, random); }
        }
    }

    private void smallBones(int x, int z, SplittableRandom r) {
        landmarks.add(new Landmark(Kind.SMALL_BONES, x, z));
        // A spine of length 2*run (run 17 to 33) along u, seven rib pairs every 4 blocks with
        // alternating heights, and a ball at the front end.
        Basis b = new Basis(x, z, r.nextDouble() * Math.PI * 2.0);
        double run = 17 + r.nextInt(17);
        tube(b,-run,0,2,run,0,3,1.35,Material.FOSSIL);
        for (int i=-3;i<=3;i++) { double u=i*4; for (int side:new int[]{-1,1}) tube(b,u,0,3,u,side*(5+Math.abs(i%2)*3),6+Math.abs(i%2)*2,1.15,Material.DARK_FOSSIL); }
        ball(b,run+4,0,2,3.8,Material.FOSSIL);
    }

    private void major(int x, int z, SplittableRandom r) {
        // Splits 100 rolls: 0-48 titan, 49-86 column of height 42 to 100, 87-95 gate, 96-99
        // shrine.
        int choice = r.nextInt(100);
        if (choice < 49) titan(x,z,r,r.nextInt(3));
        else if (choice < 87) column(x,z,r,42+r.nextInt(59));
        else if (choice < 96) gate(x,z,r);
        else shrine(x,z,r);
    }

    private void graveyard(int x, int z, SplittableRandom r) {
        // Two to four titans scattered within 88 blocks of the centre, the first always species 2.
        int bodies = 2 + r.nextInt(3);
        for (int i=0;i<bodies;i++) {
            int dx=-88+r.nextInt(177), dz=-88+r.nextInt(177);
            int species=(i==0)?2:r.nextInt(3);
            titan(x+dx,z+dz,r,species);
        }
        int pillars=2+r.nextInt(3);
        for (int i=0;i<pillars;i++) {
            // Pillars sit evenly around a ring of radius 76 to 119, each angle nudged by up to
            // 0.35 radians; with three pillars the base angles are 0, 120 and 240 degrees.
            double a=i*2*Math.PI/pillars+r.nextDouble()*0.35;
            int R=76+r.nextInt(44);
            column(x+(int)Math.round(Math.cos(a)*R), z+(int)Math.round(Math.sin(a)*R), r, 48+r.nextInt(45));
        }
        // One in five graveyards adds a gate at a fixed offset from the centre.
        if (r.nextInt(5)==0) gate(x+65,z-55,r);
    }

    private void titan(int x, int z, SplittableRandom r, int species) {
        Kind kind = species==0?Kind.HUMANOID_TITAN:species==1?Kind.BEAST_TITAN:Kind.ALIEN_TITAN;
        landmarks.add(new Landmark(kind,x,z));
        // Scale in [0.72, 0.98) multiplies every length in the species builder; the random angle
        // sets the Basis rotation.
        double s=0.72+r.nextDouble()*0.26;
        Basis b=new Basis(x,z,r.nextDouble()*Math.PI*2.0);
        if(species==0) humanoid(b,s,r); else if(species==1) beast(b,s,r); else alien(b,s,r);
    }

    /**
     * Lies flat near the floor: a spine along u with ribs, a crossbar near u=-51, tube chains
     * mirrored by negating v for each side, and a skull at the front.
     */
    private void humanoid(Basis b,double s,SplittableRandom r){
        Material m=Material.FOSSIL;
        tube(b,-50*s,0,3,45*s,0,5,2.8*s,m);
        ribs(b,-25*s,39*s,11,20*s,29*s,19*s,s,false);
        tube(b,-51*s,-17*s,4,-51*s,17*s,4,3.8*s,m);
        for(int side:new int[]{-1,1}) {
            tube(b,27*s,side*12*s,6,17*s,side*24*s,6,3.5*s,m);
            tube(b,17*s,side*24*s,6,-10*s,side*40*s,5,2.8*s,m);
            tube(b,-10*s,side*40*s,5,-49*s,side*52*s,4,2.2*s,m);
            for(int f=0;f<4;f++) tube(b,-49*s,side*(48+f*3)*s,4,-60*s,side*(48+f*3)*s,2,1.1*s,m);
            tube(b,-54*s,side*11*s,5,-104*s,side*15*s,5,4*s,m);
            ball(b,-104*s,side*15*s,5,4.8*s,m);
            tube(b,-104*s,side*15*s,5,-159*s,side*19*s,3,2.8*s,m);
            tube(b,-159*s,side*19*s,3,-170*s,side*24*s,2,3*s,m);
        }
        skull(b,58*s,0,5,12*s,true);
    }
    /**
     * Raised about 22 blocks: a spine, sagging ribs, four two-segment legs down to y 2, a tail of
     * shrinking balls from u=-76 dropping to y 8, and two upward prongs from the skull.
     */
    private void beast(Basis b,double s,SplittableRandom r){
        tube(b,-77*s,0,22,70*s,0,24,4*s,Material.FOSSIL);
        ribs(b,-48*s,50*s,11,26*s,22*s,17*s,s,true);
        for(int u:new int[]{-49,43}) for(int side:new int[]{-1,1}){ tube(b,u*s,side*14*s,21,(u-9)*s,side*26*s,9,4*s,Material.FOSSIL); tube(b,(u-9)*s,side*26*s,9,(u-15)*s,side*29*s,2,3.1*s,Material.FOSSIL); }
        for(int i=0;i<7;i++){ double u=(-76-i*9)*s; ball(b,u,0,Math.max(4,20-i*2),Math.max(1.8,4-i*0.36)*s,Material.FOSSIL); }
        skull(b,85*s,0,18,13*s,false);
        for(int side:new int[]{-1,1}){ tube(b,85*s,side*10*s,22,75*s,side*23*s,39,2.5*s,Material.DARK_FOSSIL); tube(b,75*s,side*23*s,39,66*s,side*27*s,46,1.5*s,Material.FOSSIL); }
    }
    /**
     * Eight three-segment legs alternate sides every 18 blocks down to y 2, nine short upward
     * spikes zig-zag across v, and two prongs reach forward past the skull.
     */
    private void alien(Basis b,double s,SplittableRandom r){
        tube(b,-85*s,0,16,61*s,0,20,3.7*s,Material.DARK_FOSSIL);
        ribs(b,-58*s,42*s,10,23*s,26*s,18*s,s,true);
        for(int i=0;i<8;i++){ int u=-72+i*18; double side=i%2==0?-1:1; tube(b,u*s,0,19,(u-5)*s,side*12*s,30+i%3*3,3*s,Material.FOSSIL); tube(b,(u-5)*s,side*12*s,30+i%3*3,(u-16)*s,side*30*s,9,2.4*s,Material.DARK_FOSSIL); tube(b,(u-16)*s,side*30*s,9,(u-20)*s,side*35*s,2,1.6*s,Material.FOSSIL); }
        for(int i=0;i<9;i++) { int u=-58+i*14; tube(b,u*s,0,20,(u+3)*s,(i%2==0?3:-4)*s,35+i%3*6,1.7*s,Material.FOSSIL); }
        skull(b,77*s,0,18,11*s,false);
        for(int side:new int[]{-1,1}) tube(b,75*s,side*6*s,19,104*s,side*11*s,15,2*s,Material.DARK_FOSSIL);
    }

    private void ribs(Basis b,double u0,double u1,int count,double spread,double arch,double y,double s,boolean beast){
        // Ribs are evenly spaced from u0 to u1, with taper 0.6 at the ends and 1.0 in the middle.
        // Each side is a 9-segment chain from the spine at height y out to v=spread*taper, arching
        // up by arch*taper*sin(pi*t) and sinking 8 blocks (13 for beast) by the tip, each segment
        // starting where the last ended; count must exceed 1 for the spacing division.
        for(int i=0;i<count;i++){ double u=u0+(u1-u0)*i/(count-1.0); double taper=0.6+0.4*Math.sin(Math.PI*i/(count-1.0)); for(int side:new int[]{-1,1}){ double lv=0,ly=y; for(int j=1;j<=9;j++){ double t=j/9.0,v=side*spread*t*taper,yy=y+Math.sin(Math.PI*t)*arch*taper-(beast?13:8)*t; tube(b,u,lv,ly,u,v,yy,Math.max(0.9,2.2*s*taper),Material.FOSSIL); lv=v; ly=yy; } } }
    }
    private void skull(Basis b,double u,double v,double y,double r,boolean humanoid){
        // Three elliptical hoops in the v-y plane, 0.57r apart along u, each a closed 20-segment
        // loop 0.85r wide and 0.8r tall centred 0.58r above y; point 0 only seeds the chain.
        for(int ring=0;ring<3;ring++){ double depth=(ring-1)*r*0.57; double last=0,lastY=0; for(int i=0;i<=20;i++){ double q=i*Math.PI*2/20; double vv=v+Math.cos(q)*r*0.85,yy=y+r*0.58+Math.sin(q)*r*0.8; if(i>0) tube(b,u+depth,last,lastY,u+depth,vv,yy,1.65,Material.FOSSIL); last=vv; lastY=yy; } }
        // Two mirrored two-segment prongs run forward from the hoops down to height y.
        for(int side:new int[]{-1,1}) { tube(b,u+r*0.65,v+side*r*0.66,y+r*0.53,u+r*1.65,v+side*r*0.45,y,2.4,Material.DARK_FOSSIL); tube(b,u+r*1.65,v+side*r*0.45,y,u+r*1.83,v+side*r*0.15,y-1,1.6,Material.FOSSIL); }
        if(humanoid) tube(b,u-r*0.4,v-r*0.6,y+r*0.4,u+r*0.8,v+r*0.6,y+r*0.4,1.3,Material.FOSSIL);
    }

    private void column(int x,int z,SplittableRandom r,int h){
        landmarks.add(new Landmark(Kind.TITAN_COLUMN,x,z));
        Basis b=new Basis(x,z,r.nextDouble()*Math.PI*2); int sway=r.nextInt(7)-3; Material m=r.nextBoolean()?Material.PILLAR:Material.DARK_FOSSIL;
        // Built in 6-block segments; lean grows with the square of the height fraction, so the top
        // sits up to sway*3 (at most 9) blocks off along u, and radius shrinks from 6.7 at the
        // base to 2.6 near the top. Every 18 blocks a slightly wider cracked ball rings the shaft.
        for(int y=0;y<h;y+=6){ double t=(double)y/h,lv=sway*t*t*3,ny=(double)Math.min(y+6,h)/h,nv=sway*ny*ny*3,rad=2.6+4.1*(1-t)*(1-t); tube(b,lv,0,y,nv,0,Math.min(y+6,h),rad,m); if(y%18==0) ball(b,lv,0,y,rad+1.3,Material.CRACKED_PILLAR); }
        // Two struts slope from 4 blocks up down to the floor 9 blocks either side on u.
        for(int side:new int[]{-1,1}) tube(b,0,0,4,side*9,0,0,2.5,Material.DARK_FOSSIL);
    }
    /**
     * Two posts 42 apart on v, 35 to 58 high with cracked caps, bridged by two lintel pieces that
     * leave a gap between v -7 and 7.
     */
    private void gate(int x,int z,SplittableRandom r){ landmarks.add(new Landmark(Kind.RUINED_GATE,x,z)); Basis b=new Basis(x,z,r.nextDouble()*Math.PI*2); int h=35+r.nextInt(24); for(int side:new int[]{-1,1}){ double vv=side*21.0; tube(b,0,vv,2,0,vv,h,3.7,Material.PILLAR); ball(b,0,vv,h,4.8,Material.CRACKED_PILLAR);} tube(b,0,-21,h,0,-7,h+5,3.2,Material.CRACKED_PILLAR); tube(b,0,7,h+7,0,21,h,3.2,Material.PILLAR); }
    /**
     * Four posts at (±9,±9), each 12 to 21 high, around a cross of cracked tubes on the floor.
     */
    private void shrine(int x,int z,SplittableRandom r){ landmarks.add(new Landmark(Kind.SHRINE,x,z)); Basis b=new Basis(x,z,r.nextDouble()*Math.PI*2); for(int side:new int[]{-1,1}) for(int depth:new int[]{-1,1}) tube(b,side*9,depth*9,1,side*9,depth*9,12+r.nextInt(10),2,Material.PILLAR); tube(b,-12,0,1,12,0,1,1.8,Material.CRACKED_PILLAR); tube(b,0,-12,1,0,12,1,1.8,Material.CRACKED_PILLAR); }

    /**
     * Rotates local (u,v) by angle a and shifts by (x,z); at a=0, px=x+u and pz=z+v.
     */
    private record Basis(double x,double z,double a){ double px(double u,double v){return x+Math.cos(a)*u-Math.sin(a)*v;} double pz(double u,double v){return z+Math.sin(a)*u+Math.cos(a)*v;} }
    /**
     * Every shape passes through add, so builders never need to know which chunk is being planned.
     */
    private void tube(Basis b,double u,double v,double y,double u1,double v1,double y1,double radius,Material m){ add(new Primitive(b.px(u,v),FLOOR_Y+y,b.pz(u,v),b.px(u1,v1),FLOOR_Y+y1,b.pz(u1,v1),radius,m,false)); }
    private void ball(Basis b,double u,double v,double y,double radius,Material m){ add(new Primitive(b.px(u,v),FLOOR_Y+y,b.pz(u,v),b.px(u,v),FLOOR_Y+y,b.pz(u,v),radius,m,true)); }
    /**
     * Same box test as intersectsChunk against this plan's chunk; shapes outside are dropped here.
     */
    private void add(Primitive p){ if(p.maxX>=loX&&p.minX<=hiX&&p.maxZ>=loZ&&p.minZ<=hiZ) parts.add(p); }
}
