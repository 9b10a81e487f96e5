/*
 * Builds low-poly meshes for a tailor's workshop from boxes, bevelled boxes, rods, cylinders,
 * rings and quads, and hands them out through a lazily filled cache. A caller asks get for a model
 * at a quality; the first request runs build, which makes a fresh builder for that quality, sends
 * it to one per-model routine and returns the finished mesh. The routines read b.quality.detail
 * and add more parts when it is above 0 and more again above 1, while reed and heddle pick their
 * part counts from the quality itself. Some routines wrap parts in push and pop so a rotation or
 * translation applies only to those parts, and each push is matched by a pop before the routine
 * returns.
 */
package com.fenravan.iv.client.renderer;

/** Procedural mesh builders for the tailor workshop, cached per model and quality. */
public final class TailorWorkshopModels {
    /**
     * Each constant's ordinal is a row index into CACHE, so the enum and the cache stay in step
     * without any other bookkeeping.
     */
    public enum Model {
        LOOM, TAILOR_TABLE, LEATHER_BENCH, ORDER_DESK, REED, HEDDLE, SHUTTLE, WARP_BEAM,
        CLOTH_BEAM, TREADLE, RATCHET, SEWING_WHEEL, NEEDLE_BAR, PRESSER_FOOT, TAKEUP_LEVER,
        SCISSOR_BLADE, KNIFE, AWL, MALLET, CLAMP_JAW, BURNISHER, PRESS_IRON, BRUSH, DRAWER,
        DESK_PAGE, DESK_PENCIL, PARCEL, FABRIC_ROLL, FINISH_SHELF, APRON_BIB, APRON_SKIRT
    }

    /**
     * One slot per model and quality pair, sized from the two enums; a null slot means that mesh
     * has not been built yet.
     */
    private static final TailorWorkshopMesh[][] CACHE =
        new TailorWorkshopMesh[Model.values().length][TailorWorkshopMesh.Quality.values().length];
    private TailorWorkshopModels() {}

    /**
     * Returns the cached mesh for the pair, building and storing it on first use, so later calls
     * for the same pair return that same instance.
     */
    public static TailorWorkshopMesh get(Model model, TailorWorkshopMesh.Quality quality) {
        TailorWorkshopMesh mesh = CACHE[model.ordinal()][quality.ordinal()];
        // Assigns into the slot and the local in one statement, so the freshly built mesh is both
        // stored and returned.
        if (mesh == null) CACHE[model.ordinal()][quality.ordinal()] = mesh = build(model, quality);
        return mesh;
    }

    /**
     * Counts the filled slots, which is the number of distinct model and quality pairs requested
     * through get so far; it ranges from zero up to the product of the two enum sizes.
     */
    public static int cachedMeshCount() {
        int count = 0;
        for (TailorWorkshopMesh[] row : CACHE)
            for (TailorWorkshopMesh mesh : row)
                if (mesh != null) count++;
        return count;
    }

    /**
     * Always starts from a new builder and never reads or writes CACHE, so a direct call returns a
     * separate, uncached mesh; get is the only path that fills the cache.
     */
    public static TailorWorkshopMesh build(Model model, TailorWorkshopMesh.Quality quality) {
        TailorWorkshopMesh.Builder b = TailorWorkshopMesh.builder(quality);
        switch (model) {
            case LOOM -> loom(b);
            case TAILOR_TABLE -> tailorTable(b);
            case LEATHER_BENCH -> leatherBench(b);
            case ORDER_DESK -> orderDesk(b);
            case REED -> reed(b);
            case HEDDLE -> heddle(b);
            case SHUTTLE -> shuttle(b);
            // The beam body has radius .083, and beamEnds then adds wider .094 end caps and an
            // axle that runs past both ends.
            case WARP_BEAM -> { b.rod(TailorWorkshopMesh.Material.OAK, -.49F, 0, 0, .49F, 0, 0, .083F); beamEnds(b, .094F); }
            case CLOTH_BEAM -> { b.rod(TailorWorkshopMesh.Material.OAK, -.49F, 0, 0, .49F, 0, 0, .047F); beamEnds(b, .075F); }
            case TREADLE -> { b.bevel(TailorWorkshopMesh.Material.WALNUT, -.065F, 0, -.18F, .13F, .027F, .38F, .008F); b.box(TailorWorkshopMesh.Material.LEATHER, -.051F, .028F, -.15F, .102F, .003F, .14F); }
            case RATCHET -> ratchet(b);
            case SEWING_WHEEL -> wheel(b);
            // The brass box is added only above detail 0, so the lowest detail level gives just
            // the two cylinders and the needle rod.
            case NEEDLE_BAR -> { b.cylinder(TailorWorkshopMesh.Material.STEEL, 0, .018F, 0, .006F, .115F); b.cylinder(TailorWorkshopMesh.Material.IRON, 0, .075F, 0, .013F, .035F); b.rod(TailorWorkshopMesh.Material.STEEL, 0, -.014F, 0, 0, .025F, 0, .0018F, 4); if(b.quality.detail > 0) b.box(TailorWorkshopMesh.Material.BRASS, .008F, .084F, -.005F, .009F, .01F, .01F); }
            case PRESSER_FOOT -> { b.cylinder(TailorWorkshopMesh.Material.IRON, 0, .007F, 0, .004F, .054F); b.bevel(TailorWorkshopMesh.Material.STEEL, -.014F, 0, -.016F, .028F, .007F, .032F, .002F); b.box(TailorWorkshopMesh.Material.INK, -.002F, .0075F, -.017F, .004F, .001F, .02F); }
            // The push, translate and rotate move the origin to the rod's far end at (.035, .045,
            // 0) and turn it about X, so the ring drawn at the origin sits at the lever tip; the
            // pop keeps that transform off anything built later.
            case TAKEUP_LEVER -> { b.rod(TailorWorkshopMesh.Material.STEEL, 0, 0, 0, .035F, .045F, 0, .0035F, 6); b.push().translate(.035F, .045F, 0).rotateX(90); b.ring(TailorWorkshopMesh.Material.BRASS, 0, 0, 0, .007F, .003F, .004F); b.pop(); }
            case SCISSOR_BLADE -> scissors(b);
            case KNIFE -> knife(b);
            case AWL -> { b.cylinder(TailorWorkshopMesh.Material.WALNUT, 0, .065F, 0, .015F, .073F); b.cylinder(TailorWorkshopMesh.Material.BRASS, 0, .054F, 0, .011F, .02F); b.rod(TailorWorkshopMesh.Material.STEEL, 0, 0, 0, 0, .061F, 0, .003F, 6); b.cylinder(TailorWorkshopMesh.Material.END_GRAIN, 0, .136F, 0, .013F, .004F); }
            case MALLET -> { b.rod(TailorWorkshopMesh.Material.OAK, 0, 0, 0, 0, .19F, 0, .014F); b.rod(TailorWorkshopMesh.Material.OAK, -.055F, .16F, 0, .055F, .16F, 0, .042F); b.rod(TailorWorkshopMesh.Material.LEATHER, -.059F, .16F, 0, -.046F, .16F, 0, .044F); b.rod(TailorWorkshopMesh.Material.LEATHER, .046F, .16F, 0, .059F, .16F, 0, .044F); }
            case CLAMP_JAW -> { b.bevel(TailorWorkshopMesh.Material.OAK, -.018F, 0, -.029F, .036F, .18F, .058F, .007F); b.bevel(TailorWorkshopMesh.Material.LEATHER, -.022F, .143F, -.031F, .044F, .038F, .062F, .003F); b.rod(TailorWorkshopMesh.Material.IRON, -.025F, .047F, 0, .025F, .047F, 0, .009F, 8); }
            // The four grooves step by .018 from -.035, so i = 3 spans .019 to .023; their radius
            // of .022 against the body's .021 makes each one stand slightly proud of the handle.
            case BURNISHER -> { b.rod(TailorWorkshopMesh.Material.WALNUT, -.05F, .017F, 0, .05F, .017F, 0, .021F); if(b.quality.detail>0) for(int i=0;i<4;i++) b.rod(TailorWorkshopMesh.Material.END_GRAIN, -.035F+i*.018F, .017F,0,-.031F+i*.018F,.017F,0,.022F,8); }
            case PRESS_IRON -> { b.bevel(TailorWorkshopMesh.Material.IRON, -.043F, 0, -.038F, .086F, .035F, .076F, .009F); b.box(TailorWorkshopMesh.Material.STEEL, -.041F, 0, -.036F, .082F, .004F, .072F); b.rod(TailorWorkshopMesh.Material.IRON, -.027F,.032F,0,-.022F,.066F,0,.005F,6); b.rod(TailorWorkshopMesh.Material.IRON,.027F,.032F,0,.022F,.066F,0,.005F,6); b.rod(TailorWorkshopMesh.Material.WALNUT,-.027F,.066F,0,.027F,.066F,0,.01F,8); }
            // Seven tufts above detail 0, otherwise three; with n = 7 each tuft starts .066/7 ≈
            // .0094 after the last and is .04/7 ≈ .0057 wide, so the gaps between tufts stay open.
            case BRUSH -> { b.bevel(TailorWorkshopMesh.Material.OAK, -.035F,.012F,-.025F,.07F,.025F,.05F,.005F); int n=b.quality.detail>0?7:3; for(int i=0;i<n;i++) b.box(TailorWorkshopMesh.Material.LINEN, -.033F+i*.066F/n,0,-.022F,.04F/n,.014F,.044F); }
            case DRAWER -> { b.bevel(TailorWorkshopMesh.Material.WALNUT, -.16F,0,0,.32F,.085F,.021F,.005F); b.box(TailorWorkshopMesh.Material.OAK, -.145F,.009F,.022F,.29F,.006F,.16F); b.box(TailorWorkshopMesh.Material.OAK, -.151F,.012F,.022F,.008F,.043F,.17F); b.box(TailorWorkshopMesh.Material.OAK,.143F,.012F,.022F,.008F,.043F,.17F); b.rod(TailorWorkshopMesh.Material.BRASS,-.032F,.044F,-.02F,.032F,.044F,-.02F,.008F,8); b.box(TailorWorkshopMesh.Material.IRON,-.032F,.034F,-.02F,.008F,.02F,.02F); b.box(TailorWorkshopMesh.Material.IRON,.024F,.034F,-.02F,.008F,.02F,.02F); }
            case DESK_PAGE -> page(b);
            case DESK_PENCIL -> { b.rod(TailorWorkshopMesh.Material.OAK,-.06F,0,0,.06F,0,0,.004F,6); b.rod(TailorWorkshopMesh.Material.INK,.06F,0,0,.074F,0,0,.0016F,4); }
            case PARCEL -> parcel(b);
            // A single linen rod of length 1 along X and radius 1, with no other parts at any
            // quality.
            case FABRIC_ROLL -> b.rod(TailorWorkshopMesh.Material.LINEN, -.5F,0,0,.5F,0,0,1F);
            case FINISH_SHELF -> { b.bevel(TailorWorkshopMesh.Material.WALNUT, -.28F,-.022F,-.44F,.56F,.022F,.44F,.006F); b.box(TailorWorkshopMesh.Material.LEATHER, -.25F,.001F,-.41F,.5F,.003F,.38F); b.rod(TailorWorkshopMesh.Material.BRASS,-.25F,-.01F,0,.25F,-.01F,0,.012F,8); }
            // Above detail 1 there are 13 ink ticks in which every fourth (i = 0, 4, 8, 12) is
            // longer at .021, plus 9 stitch rows, each repeated at x = ±.184, for 18 thread boxes.
            case APRON_BIB -> { b.bevel(TailorWorkshopMesh.Material.LEATHER,-.2F,.15F,-.238F,.4F,.5F,.02F,.008F); b.box(TailorWorkshopMesh.Material.LEATHER_EDGE,-.255F,.625F,-.224F,.51F,.036F,.018F); b.box(TailorWorkshopMesh.Material.LEATHER_EDGE,-.12F,.025F,-.216F,.035F,.16F,.016F); b.box(TailorWorkshopMesh.Material.LEATHER_EDGE,.085F,.025F,-.216F,.035F,.16F,.016F); b.bevel(TailorWorkshopMesh.Material.LEATHER_EDGE,-.11F,.42F,-.26F,.22F,.145F,.022F,.006F); if(b.quality.detail>0){ b.box(TailorWorkshopMesh.Material.BRASS,-.019F,.631F,-.243F,.038F,.025F,.005F); b.rod(TailorWorkshopMesh.Material.OAK,.06F,.34F,-.253F,.055F,.449F,-.253F,.005F,6); b.box(TailorWorkshopMesh.Material.LINEN,-.175F,.2F,-.25F,.026F,.35F,.008F); if(b.quality.detail>1){ for(int i=0;i<13;i++) b.box(TailorWorkshopMesh.Material.INK,-.173F,.22F+i*.024F,-.259F,i%4==0?.021F:.012F,.0018F,.001F); for(int i=0;i<9;i++) for(int side:new int[]{-1,1}) b.box(TailorWorkshopMesh.Material.THREAD,side*.184F,.19F+i*.045F,-.24F,.002F,.008F,.0013F);} } }
            case APRON_SKIRT -> { b.bevel(TailorWorkshopMesh.Material.LEATHER,-.23F,0,-.018F,.46F,.39F,.018F,.005F); if(b.quality.detail>0) b.box(TailorWorkshopMesh.Material.LEATHER_EDGE,-.22F,.367F,-.021F,.44F,.01F,.003F); }
        }
        return b.build();
    }

    /**
     * Shared base for the three furniture models: a bevelled top of height h whose underside is at
     * y, four legs, aprons, stretchers and feet; callers place their clutter just above y + h.
     */
    private static void table(TailorWorkshopMesh.Builder b, TailorWorkshopMesh.Material wood,
            float x, float y, float z, float w, float h, float d) {
        b.bevel(wood, x, y, z, w, h, d, .016F);
        // The legs sit .065 in from each edge of the top; the nested loop visits all four
        // combinations of these x and z values, one per corner.
        float[] xs = {x + .065F, x + w - .065F};
        float[] zs = {z + .065F, z + d - .065F};
        for (float lx : xs) for (float lz : zs) {
            // The leg begins at .03 and is y - .03 tall, so its top meets the underside of the
            // tabletop at y.
            b.bevel(TailorWorkshopMesh.Material.WALNUT, lx - .03F, .03F, lz - .03F, .06F, y - .03F, .06F, .006F);
            b.bevel(TailorWorkshopMesh.Material.OAK, lx - .038F, .11F, lz - .038F, .076F, .055F, .076F, .007F);
            b.bevel(TailorWorkshopMesh.Material.OAK, lx - .038F, y - .15F, lz - .038F, .076F, .11F, .076F, .006F);
            // The foot is centred on the leg (lx - .031 plus half of .062) and fills the height
            // from .017 to .038.
            b.box(TailorWorkshopMesh.Material.IRON, lx - .031F, .017F, lz - .031F, .062F, .021F, .062F);
        }
        // The four aprons hang from the top, reaching from y - .09 up to y; the front and back
        // pair are inset .05 on each side along X and the side pair span d - .12.
        b.box(TailorWorkshopMesh.Material.WALNUT, x + .05F, y - .09F, z + .047F, w - .1F, .09F, .025F);
        b.box(TailorWorkshopMesh.Material.WALNUT, x + .05F, y - .09F, z + d - .072F, w - .1F, .09F, .025F);
        b.box(TailorWorkshopMesh.Material.WALNUT, x + .047F, y - .09F, z + .06F, .025F, .09F, d - .12F);
        b.box(TailorWorkshopMesh.Material.WALNUT, x + w - .072F, y - .09F, z + .06F, .025F, .09F, d - .12F);
        // The two stretchers sit at a fixed height of .22 whatever the table height, joining the
        // front legs and the back legs.
        b.box(TailorWorkshopMesh.Material.OAK, x + .06F, .22F, z + .06F, w - .12F, .03F, .035F);
        b.box(TailorWorkshopMesh.Material.OAK, x + .06F, .22F, z + d - .095F, w - .12F, .03F, .035F);
        if (b.quality.detail > 0) {
            for (float lx : xs) bolt(b, lx, y - .045F, z + .043F);
            // Draws three hairline grooves at w/4, 2w/4 and 3w/4, raised .0007 above the top
            // surface at y + h so they are not coplanar with it.
            for (int i = 1; i < 4; i++) b.box(TailorWorkshopMesh.Material.WALNUT, x + i*w/4F, y + h + .0007F, z + .017F, .0016F, .0008F, d - .034F);
        }
    }

    /**
     * A short iron stud sticking .004 out toward -Z from the given point; above detail 1 it gains
     * a thin ink slot across its face.
     */
    private static void bolt(TailorWorkshopMesh.Builder b, float x, float y, float z) {
        b.rod(TailorWorkshopMesh.Material.IRON, x, y, z - .004F, x, y, z, .009F, 6);
        if (b.quality.detail > 1) b.box(TailorWorkshopMesh.Material.INK, x - .005F, y - .0012F, z - .0048F, .01F, .0024F, .001F);
    }

    /**
     * The thread is drawn as a cylinder of 83% of the spool's radius, inset .007 from each end, so
     * the wooden flanges show above and below it.
     */
    private static void spool(TailorWorkshopMesh.Builder b, TailorWorkshopMesh.Material thread, float x, float y, float z, float radius, float h) {
        b.cylinder(TailorWorkshopMesh.Material.OAK, x, y, z, radius, h);
        // Subtracting .014 removes .007 from each end of the spool, which matches the .007 raise
        // of the start.
        b.cylinder(thread, x, y + .007F, z, radius * .83F, h - .014F);
        b.cylinder(TailorWorkshopMesh.Material.END_GRAIN, x, y + h - .004F, z, radius, .004F);
        if (b.quality.detail > 1) {
            // The four rings divide the thread height (h - .018) into five equal parts; for h =
            // .085 they sit .0134 apart starting .0214 above the base.
            for (int i = 1; i <= 4; i++) b.ring(thread, x, y + .008F + i*(h-.018F)/5F, z, radius*.85F, radius*.81F, .002F);
            b.cylinder(TailorWorkshopMesh.Material.INK, x, y + h + .0008F, z, radius * .17F, .001F);
        }
    }

    /**
     * A folded stack of fabric .023 thick; above detail 0 it adds a stitch line just on top, and
     * above detail 1 an ink line just in front of the front face at z - .0006.
     */
    private static void folded(TailorWorkshopMesh.Builder b, TailorWorkshopMesh.Material fabric, float x, float y, float z, float w, float d) {
        b.bevel(fabric, x, y, z, w, .023F, d, .006F);
        // Here y + .024 lies .001 above the top of the .023 fold, so the thread stays visible.
        if (b.quality.detail > 0) b.box(TailorWorkshopMesh.Material.THREAD, x + .012F, y + .024F, z + .009F, w - .024F, .0015F, .002F);
        if (b.quality.detail > 1) b.box(TailorWorkshopMesh.Material.INK, x + .012F, y + .01F, z - .0006F, w - .024F, .0013F, .0008F);
    }

    /**
     * The loom is built from four corner posts, two top rails, side rails, angled braces, a
     * treadle bar and a breast beam, plus a small shelf holding two spools when detail is above 0.
     */
    private static void loom(TailorWorkshopMesh.Builder b) {
        // The posts stand at x = -.08 and 1.08 and z = .35 and 1.10, four posts in all; the later
        // per-side loop reuses the same two x values so side parts line up with them.
        for (float x : new float[]{-.08F, 1.08F}) for (float z : new float[]{.35F, 1.10F}) {
            b.bevel(TailorWorkshopMesh.Material.OAK, x - .045F, .025F, z - .045F, .09F, 1.48F, .09F, .010F);
            b.bevel(TailorWorkshopMesh.Material.WALNUT, x - .061F, .005F, z - .067F, .122F, .070F, .134F, .011F);
            if (b.quality.detail > 0) { b.box(TailorWorkshopMesh.Material.IRON, x - .047F, .35F, z - .047F, .094F, .035F, .094F); bolt(b, x, 1.38F, z - .046F); }
        }
        b.bevel(TailorWorkshopMesh.Material.OAK, -.15F, 1.43F, .30F, 1.30F, .105F, .10F, .012F);
        b.bevel(TailorWorkshopMesh.Material.OAK, -.15F, 1.43F, 1.05F, 1.30F, .105F, .10F, .012F);
        for (float x : new float[]{-.08F, 1.08F}) {
            b.bevel(TailorWorkshopMesh.Material.OAK, x - .038F, 1.435F, .35F, .076F, .080F, .75F, .008F);
            b.box(TailorWorkshopMesh.Material.WALNUT, x - .04F, .23F, .35F, .08F, .07F, .75F);
            b.rod(TailorWorkshopMesh.Material.OAK, x, .35F, .36F, x, .83F, .86F, .03F, 8);
            b.box(TailorWorkshopMesh.Material.IRON, x - .046F, .84F, .29F, .092F, .10F, .12F);
            b.box(TailorWorkshopMesh.Material.IRON, x - .046F, .90F, 1.01F, .092F, .10F, .12F);
        }
        b.box(TailorWorkshopMesh.Material.OAK, -.08F, .16F, .33F, 1.16F, .07F, .055F);
        b.rod(TailorWorkshopMesh.Material.IRON, -.07F, .135F, .55F, 1.07F, .135F, .55F, .015F, 8);
        b.bevel(TailorWorkshopMesh.Material.OAK, .01F, .875F, .55F, .98F, .024F, .07F, .004F);
        b.bevel(TailorWorkshopMesh.Material.WALNUT, -.17F, .62F, .78F, .12F, .025F, .24F, .005F);
        if (b.quality.detail > 0) {
            spool(b, TailorWorkshopMesh.Material.RED, -.114F, .65F, .84F, .025F, .085F);
            spool(b, TailorWorkshopMesh.Material.BLUE, -.114F, .65F, .95F, .022F, .068F);
            b.box(TailorWorkshopMesh.Material.BRASS, .30F, 1.458F, .298F, .40F, .034F, .004F);
            // Nine enamel markers .04 apart, from .33 to .65, sit on the brass plate spanning .30
            // to .70 and .006 in front of it.
            if (b.quality.detail > 1) for (int i = 0; i < 9; i++) b.box(TailorWorkshopMesh.Material.ENAMEL, .33F+i*.04F,1.47F,.292F,.021F,.01F,.003F);
        }
    }

    /**
     * The caps run from ±.46 to ±.505 with the caller's radius, which is wider than the beam in
     * both uses; the iron axle of radius .023 then runs out to ±.57.
     */
    private static void beamEnds(TailorWorkshopMesh.Builder b, float radius) {
        for (int side : new int[]{-1,1}) { b.rod(TailorWorkshopMesh.Material.END_GRAIN, side*.46F,0,0,side*.505F,0,0,radius); }
        // The axle is always .023 thick and 1.14 long, the same for both beams.
        b.rod(TailorWorkshopMesh.Material.IRON,-.57F,0,0,.57F,0,0,.023F,8);
    }

    private static void reed(TailorWorkshopMesh.Builder b) {
        b.bevel(TailorWorkshopMesh.Material.OAK,-.51F,-.025F,-.021F,1.02F,.05F,.042F,.005F);
        b.bevel(TailorWorkshopMesh.Material.WALNUT,-.51F,-.50F,-.016F,1.02F,.033F,.032F,.004F);
        b.box(TailorWorkshopMesh.Material.OAK,-.51F,-.48F,-.014F,.034F,.46F,.028F);
        b.box(TailorWorkshopMesh.Material.OAK, .476F,-.48F,-.014F,.034F,.46F,.028F);
        // NEAR gives 26 dents, MID 14, and any other quality 7.
        int n=b.quality==TailorWorkshopMesh.Quality.NEAR?26:b.quality==TailorWorkshopMesh.Quality.MID?14:7;
        // Spacing .91/(n - 1) puts the first dent at -.455 and the last at +.455; with n = 7 the
        // step is about .152. All three choices of n are above 1, so the division never sees zero.
        for(int i=0;i<n;i++) b.box(TailorWorkshopMesh.Material.IRON,-.455F+i*.91F/(n-1),-.468F,-.002F,.0027F,.423F,.004F);
    }

    private static void heddle(TailorWorkshopMesh.Builder b) {
        b.box(TailorWorkshopMesh.Material.OAK,-.47F,0,-.01F,.94F,.022F,.02F);
        b.box(TailorWorkshopMesh.Material.OAK,-.47F,-.28F,-.01F,.94F,.022F,.02F);
        // Same banding as reed: NEAR gives 18 heddle wires, MID 10, and any other quality 5.
        int n=b.quality==TailorWorkshopMesh.Quality.NEAR?18:b.quality==TailorWorkshopMesh.Quality.MID?10:5;
        // Wires run from -.44 to +.44 in .88/(n - 1) steps; above detail 1 each gains a small iron
        // eye at mid height.
        for(int i=0;i<n;i++){ float x=-.44F+i*.88F/(n-1); b.box(TailorWorkshopMesh.Material.THREAD,x,-.26F,-.0014F,.0028F,.26F,.0028F); if(b.quality.detail>1)b.box(TailorWorkshopMesh.Material.IRON,x-.003F,-.135F,-.002F,.006F,.012F,.004F); }
    }

    private static void shuttle(TailorWorkshopMesh.Builder b) {
        b.bevel(TailorWorkshopMesh.Material.WALNUT,-.098F,-.014F,-.023F,.196F,.028F,.046F,.012F);
        b.box(TailorWorkshopMesh.Material.INK,-.05F,.014F,-.013F,.10F,.001F,.026F);
        b.rod(TailorWorkshopMesh.Material.THREAD,-.047F,.023F,0,.047F,.023F,0,.010F,8);
        b.box(TailorWorkshopMesh.Material.BRASS,-.090F,.015F,-.014F,.014F,.005F,.028F); b.box(TailorWorkshopMesh.Material.BRASS,.076F,.015F,-.014F,.014F,.005F,.028F);
    }

    private static void ratchet(TailorWorkshopMesh.Builder b) {
        // The push and rotateZ(90) turn the part's local Y axis, so the ring, hub and everything
        // up to the closing pop spin about X.
        b.push().rotateZ(90); b.ring(TailorWorkshopMesh.Material.IRON,0,-.01F,0,.078F,.057F,.020F); b.cylinder(TailorWorkshopMesh.Material.BRASS,0,-.014F,0,.025F,.028F);
        // Each spoke gets its own push and pop, so i * 60 is an absolute angle rather than adding
        // up from the last spoke; six spokes fill 360 degrees.
        for(int i=0;i<6;i++){ b.push().rotateY(i*60); b.box(TailorWorkshopMesh.Material.IRON,.019F,-.008F,-.005F,.045F,.016F,.010F); b.pop(); }
        // Sixteen teeth at 22.5 degrees also fill 360 degrees and sit at radius .073, on the rim
        // ring.
        if(b.quality.detail>0) for(int i=0;i<16;i++){ b.push().rotateY(i*22.5F); b.box(TailorWorkshopMesh.Material.IRON,.073F,-.008F,-.006F,.012F,.016F,.012F); b.pop(); }
        b.pop();
    }

    /**
     * The table base spans x .075 to .925 and its top runs from .82 to .90; the clutter is placed
     * at .902, just above that surface.
     */
    private static void tailorTable(TailorWorkshopMesh.Builder b) {
        table(b, TailorWorkshopMesh.Material.OAK, .075F, .82F, .20F, .85F, .08F, .60F);
        b.bevel(TailorWorkshopMesh.Material.WALNUT,.485F,.902F,.54F,.31F,.030F,.15F,.008F);
        b.bevel(TailorWorkshopMesh.Material.ENAMEL,.525F,.932F,.586F,.058F,.155F,.068F,.012F);
        b.bevel(TailorWorkshopMesh.Material.ENAMEL,.548F,1.056F,.560F,.168F,.043F,.069F,.011F);
        b.bevel(TailorWorkshopMesh.Material.ENAMEL,.668F,.990F,.558F,.046F,.080F,.063F,.010F);
        b.bevel(TailorWorkshopMesh.Material.STEEL,.590F,.934F,.55F,.11F,.004F,.070F,.002F);
        b.box(TailorWorkshopMesh.Material.BRASS,.555F,1.064F,.557F,.096F,.004F,.003F);
        b.box(TailorWorkshopMesh.Material.BRASS,.531F,.938F,.583F,.043F,.003F,.005F);
        b.rod(TailorWorkshopMesh.Material.IRON,.758F,.260F,.614F,.758F,1.008F,.614F,.005F,6);
        b.box(TailorWorkshopMesh.Material.WALNUT,.565F,.120F,.50F,.027F,.060F,.27F); b.box(TailorWorkshopMesh.Material.WALNUT,.729F,.120F,.50F,.027F,.060F,.27F);
        if(b.quality.detail>0){
            spool(b,TailorWorkshopMesh.Material.THREAD,.552F,1.100F,.601F,.018F,.047F); b.cylinder(TailorWorkshopMesh.Material.IRON,.552F,1.142F,.601F,.004F,.023F);
            b.rod(TailorWorkshopMesh.Material.BRASS,.603F,1.090F,.585F,.603F,1.129F,.585F,.003F,6);
            b.cylinder(TailorWorkshopMesh.Material.RED,.810F,.902F,.420F,.048F,.026F); b.bevel(TailorWorkshopMesh.Material.RED,.775F,.925F,.385F,.070F,.035F,.070F,.017F);
            // Five pins on a 3 + 2 grid: i % 3 sets the column, .015 apart, and i / 3 the row, so
            // i = 4 sits at x .804, z .422; even pins get brass heads and odd pins blue.
            for(int i=0;i<5;i++){float x=.789F+(i%3)*.015F,z=.400F+(i/3)*.022F;b.rod(TailorWorkshopMesh.Material.STEEL,x,.945F,z,x-.006F,.987F,z,.0018F,4);b.box(i%2==0?TailorWorkshopMesh.Material.BRASS:TailorWorkshopMesh.Material.BLUE,x-.008F,.984F,z-.002F,.004F,.004F,.004F);}
            b.bevel(TailorWorkshopMesh.Material.OAK,.780F,.902F,.715F,.128F,.018F,.062F,.004F); spool(b,TailorWorkshopMesh.Material.BLUE,.808F,.920F,.741F,.019F,.065F); spool(b,TailorWorkshopMesh.Material.RED,.863F,.920F,.741F,.019F,.083F);
            folded(b,TailorWorkshopMesh.Material.LINEN,.095F,.902F,.630F,.205F,.135F); folded(b,TailorWorkshopMesh.Material.BLUE,.110F,.927F,.640F,.183F,.120F);
            b.bevel(TailorWorkshopMesh.Material.PAPER,.120F,.902F,.235F,.16F,.006F,.07F,.002F); b.box(TailorWorkshopMesh.Material.INK,.139F,.909F,.254F,.08F,.001F,.002F);
            b.bevel(TailorWorkshopMesh.Material.PAPER,.325F,.902F,.240F,.035F,.017F,.021F,.003F); b.ring(TailorWorkshopMesh.Material.BRASS,.442F,.902F,.735F,.035F,.029F,.014F); b.cylinder(TailorWorkshopMesh.Material.LEATHER,.442F,.902F,.735F,.031F,.003F);
            for(int i=0;i<4;i++){float x=.429F+(i%2)*.024F,z=.721F+(i/2)*.024F;b.cylinder(TailorWorkshopMesh.Material.IRON,x,.907F,z,.007F,.005F);}
            b.box(TailorWorkshopMesh.Material.LINEN,.858F,.440F,.195F,.032F,.463F,.004F);
            // The tape strip carries 22 ticks .019 apart, with every fifth one longer; five steel
            // lines and two bolts follow.
            if(b.quality.detail>1){for(int i=0;i<22;i++)b.box(TailorWorkshopMesh.Material.INK,.860F,.453F+i*.019F,.19F,i%5==0?.023F:.012F,.0017F,.003F);for(int i=0;i<5;i++)b.box(TailorWorkshopMesh.Material.STEEL,.628F+i*.007F,.939F,.566F,.002F,.001F,.019F);bolt(b,.700F,1.030F,.556F);bolt(b,.550F,.968F,.582F);}        }
    }

    /**
     * Draws an enamel rim, a brass tyre, a hub, six spokes at 60-degree steps and a walnut handle,
     * all inside one rotateZ(90) so the wheel turns about X.
     */
    private static void wheel(TailorWorkshopMesh.Builder b) {
        b.push().rotateZ(90); b.ring(TailorWorkshopMesh.Material.ENAMEL,0,-.008F,0,.060F,.045F,.016F); b.ring(TailorWorkshopMesh.Material.BRASS,0,-.010F,0,.061F,.057F,.003F); b.cylinder(TailorWorkshopMesh.Material.STEEL,0,-.016F,0,.015F,.032F);
        for(int i=0;i<6;i++){b.push().rotateY(i*60);b.box(TailorWorkshopMesh.Material.ENAMEL,.012F,-.005F,-.004F,.035F,.010F,.008F);b.pop();} b.rod(TailorWorkshopMesh.Material.WALNUT,.036F,-.039F,0,.036F,-.012F,0,.008F,8); b.pop();
    }

    /**
     * The blade's last two vertices repeat in each quad, so each one collapses into a triangle
     * that tapers the blade from x .108 to a tip at .135.
     */
    private static void scissors(TailorWorkshopMesh.Builder b) {
        // The two quads list their vertices in opposite orders, one per side of the blade, so the
        // tip is closed from both faces.
        b.bevel(TailorWorkshopMesh.Material.STEEL,0,0,-.008F,.108F,.008F,.016F,.003F); b.quad(TailorWorkshopMesh.Material.STEEL,.108F,0,-.008F,.108F,.008F,-.008F,.135F,.004F,0,.135F,.004F,0);
        b.quad(TailorWorkshopMesh.Material.STEEL,.108F,.008F,.008F,.108F,0,.008F,.135F,.004F,0,.135F,.004F,0); b.rod(TailorWorkshopMesh.Material.IRON,-.042F,.003F,-.012F,.010F,.003F,0,.004F,6);
        b.ring(TailorWorkshopMesh.Material.BRASS,-.060F,0,-.020F,.023F,.016F,.009F); b.cylinder(TailorWorkshopMesh.Material.IRON,0,-.001F,0,.009F,.012F);
    }

    /**
     * A walnut handle with a brass bolster at the joint and a flat steel blade; above detail 0 it
     * adds two brass rivets on top of the handle.
     */
    private static void knife(TailorWorkshopMesh.Builder b) {
        b.bevel(TailorWorkshopMesh.Material.WALNUT,-.073F,.008F,-.013F,.072F,.025F,.026F,.008F); b.box(TailorWorkshopMesh.Material.BRASS,-.009F,.010F,-.014F,.013F,.022F,.028F);
        b.bevel(TailorWorkshopMesh.Material.STEEL,.004F,.005F,-.027F,.087F,.009F,.054F,.004F); if(b.quality.detail>0){b.cylinder(TailorWorkshopMesh.Material.BRASS,-.058F,.033F,0,.004F,.002F);b.cylinder(TailorWorkshopMesh.Material.BRASS,-.026F,.033F,0,.004F,.002F);}
    }

    /**
     * The top runs from .85 to .97, so the clutter starts at .971 and .972; every part after the
     * first fold needs detail above 0.
     */
    private static void leatherBench(TailorWorkshopMesh.Builder b) {
        table(b, TailorWorkshopMesh.Material.WALNUT, .050F, .850F, .150F, .900F, .120F, .700F);
        b.bevel(TailorWorkshopMesh.Material.LEATHER_EDGE,.222F,.971F,.323F,.342F,.006F,.280F,.003F);b.box(TailorWorkshopMesh.Material.LEATHER,.229F,.977F,.330F,.328F,.002F,.266F);
        b.bevel(TailorWorkshopMesh.Material.OAK,.760F,.970F,.600F,.120F,.054F,.100F,.006F); b.rod(TailorWorkshopMesh.Material.IRON,.716F,1.040F,.650F,.923F,1.040F,.650F,.007F,8); b.cylinder(TailorWorkshopMesh.Material.IRON,.901F,1.019F,.650F,.011F,.039F);
        // The three hanging tools repeat at z = .32, .44 and .56, each a hook, a walnut handle and
        // a steel tip; the six brass rivets form a 3 by 2 grid .025 and .031 apart.
        b.bevel(TailorWorkshopMesh.Material.OAK,.902F,.500F,.270F,.043F,.480F,.480F,.006F); if(b.quality.detail>0){folded(b,TailorWorkshopMesh.Material.LEATHER,.100F,.972F,.650F,.180F,.130F);folded(b,TailorWorkshopMesh.Material.LEATHER,.120F,.997F,.670F,.160F,.105F);spool(b,TailorWorkshopMesh.Material.THREAD,.676F,.972F,.736F,.026F,.078F);b.cylinder(TailorWorkshopMesh.Material.WAX,.750F,.972F,.785F,.022F,.015F);b.ring(TailorWorkshopMesh.Material.IRON,.680F,.972F,.270F,.053F,.047F,.017F);b.cylinder(TailorWorkshopMesh.Material.LEATHER,.680F,.972F,.270F,.048F,.003F);for(int i=0;i<6;i++)b.cylinder(TailorWorkshopMesh.Material.BRASS,.653F+(i%3)*.025F,.977F,.254F+(i/3)*.031F,.005F,.012F);b.bevel(TailorWorkshopMesh.Material.OAK,.100F,.972F,.240F,.048F,.025F,.100F,.004F);for(int i=0;i<3;i++){b.rod(TailorWorkshopMesh.Material.IRON,.890F,.900F,.320F+i*.120F,.972F,.900F,.320F+i*.120F,.005F,6);b.rod(TailorWorkshopMesh.Material.WALNUT,.967F,.740F,.320F+i*.120F,.967F,.865F,.320F+i*.120F,.013F,8);b.rod(TailorWorkshopMesh.Material.STEEL,.967F,.861F,.320F+i*.120F,.967F,.925F,.320F+i*.120F,.004F,6);}if(b.quality.detail>1){for(int i=0;i<6;i++)b.box(TailorWorkshopMesh.Material.LEATHER_EDGE,.250F+i*.047F,.9796F,.350F,.017F,.0007F,.003F);b.box(TailorWorkshopMesh.Material.BRASS,.240F,.877F,.147F,.180F,.040F,.003F);for(int i=0;i<4;i++)b.box(TailorWorkshopMesh.Material.INK,.260F+i*.031F,.892F,.143F,.017F,.009F,.003F);}}
    }

    /**
     * The desk top spans .75 to .80, so the open ledger, spools, inkwell, stamp and bust sit from
     * .802 upward.
     */
    private static void orderDesk(TailorWorkshopMesh.Builder b) {
        table(b, TailorWorkshopMesh.Material.BIRCH, .060F, .750F, .190F, .880F, .050F, .620F);
        b.bevel(TailorWorkshopMesh.Material.LEATHER,.105F,.802F,.278F,.264F,.010F,.189F,.004F); b.bevel(TailorWorkshopMesh.Material.PAPER,.114F,.812F,.289F,.117F,.012F,.166F,.002F); b.bevel(TailorWorkshopMesh.Material.PAPER,.239F,.812F,.289F,.117F,.012F,.166F,.002F); b.rod(TailorWorkshopMesh.Material.WALNUT,.235F,.817F,.286F,.235F,.817F,.460F,.006F,8); b.box(TailorWorkshopMesh.Material.RED,.276F,.806F,.445F,.013F,.003F,.046F);
        // Each page has six ink lines .022 apart, shortened by (line % 3) * .009 on the left and
        // (line % 2) * .012 on the right so the lines look uneven.
        if(b.quality.detail>0){for(int line=0;line<6;line++){b.box(TailorWorkshopMesh.Material.INK,.127F,.8248F,.310F+line*.022F,.081F-(line%3)*.009F,.0009F,.0017F);b.box(TailorWorkshopMesh.Material.INK,.253F,.8248F,.310F+line*.022F,.081F-(line%2)*.012F,.0009F,.0017F);}spool(b,TailorWorkshopMesh.Material.RED,.746F,.802F,.302F,.023F,.075F);spool(b,TailorWorkshopMesh.Material.BLUE,.819F,.802F,.302F,.023F,.090F);spool(b,TailorWorkshopMesh.Material.LINEN,.783F,.802F,.384F,.023F,.064F);b.cylinder(TailorWorkshopMesh.Material.ENAMEL,.421F,.802F,.292F,.023F,.036F);b.ring(TailorWorkshopMesh.Material.BRASS,.421F,.838F,.292F,.025F,.016F,.004F);b.rod(TailorWorkshopMesh.Material.OAK,.450F,.805F,.250F,.512F,.925F,.270F,.003F,6);b.bevel(TailorWorkshopMesh.Material.OAK,.470F,.802F,.702F,.190F,.035F,.075F,.005F);b.box(TailorWorkshopMesh.Material.INK,.485F,.838F,.715F,.160F,.001F,.049F);b.cylinder(TailorWorkshopMesh.Material.WAX,.559F,.802F,.633F,.027F,.009F);b.cylinder(TailorWorkshopMesh.Material.WALNUT,.598F,.802F,.623F,.015F,.061F);b.cylinder(TailorWorkshopMesh.Material.BRASS,.598F,.802F,.623F,.024F,.009F);folded(b,TailorWorkshopMesh.Material.RED,.727F,.802F,.650F,.100F,.095F);folded(b,TailorWorkshopMesh.Material.BLUE,.749F,.827F,.660F,.100F,.095F);b.cylinder(TailorWorkshopMesh.Material.BRASS,.210F,.802F,.679F,.056F,.013F);b.cylinder(TailorWorkshopMesh.Material.IRON,.210F,.815F,.679F,.008F,.180F);b.bevel(TailorWorkshopMesh.Material.LINEN,.171F,.875F,.648F,.078F,.116F,.062F,.013F);b.bevel(TailorWorkshopMesh.Material.LINEN,.150F,.948F,.651F,.120F,.033F,.056F,.011F);b.cylinder(TailorWorkshopMesh.Material.OAK,.210F,.987F,.679F,.016F,.041F);if(b.quality.detail>1){b.box(TailorWorkshopMesh.Material.THREAD,.208F,.881F,.646F,.003F,.094F,.0014F);b.box(TailorWorkshopMesh.Material.BRASS,.169F,.925F,.646F,.082F,.003F,.002F);b.box(TailorWorkshopMesh.Material.LEATHER,.160F,.902F,.646F,.100F,.007F,.003F);} }
    }

    /**
     * A page bent along X into a half-sine arch .009 high over .115, built from strips that are
     * six quads above detail 0 and two otherwise.
     */
    private static void page(TailorWorkshopMesh.Builder b) {
        // With n = 6 the strips are .115/6 ≈ .019 wide and peak at i = 3, where sin(π/2) gives
        // .009. The ink lines only appear above detail 1, where n is 6, and they skip the two end
        // strips (i = 1 to 4), floating .0006 above the paper.
        int n=b.quality.detail>0?6:2; for(int i=0;i<n;i++){float x0=i*.115F/n,x1=(i+1)*.115F/n,y0=(float)Math.sin(i*Math.PI/n)*.009F,y1=(float)Math.sin((i+1)*Math.PI/n)*.009F; b.quad(TailorWorkshopMesh.Material.PAPER,x0,y0,0,x0,y0,.163F,x1,y1,.163F,x1,y1,0);} if(b.quality.detail>1)for(int line=0;line<6;line++)for(int i=1;i<n-1;i++){float x0=i*.115F/n,x1=(i+1)*.115F/n,y0=(float)Math.sin(i*Math.PI/n)*.009F+.0006F,y1=(float)Math.sin((i+1)*Math.PI/n)*.009F+.0006F,z=.024F+line*.022F; b.quad(TailorWorkshopMesh.Material.INK,x0,y0,z,x0,y0,z+.0015F,x1,y1,z+.0015F,x1,y1,z);}
    }

    /**
     * A paper box tied with four thread bands wrapping the centre lines of the top and sides;
     * above detail 0 it adds a label, a bow, writing and a wax seal.
     */
    private static void parcel(TailorWorkshopMesh.Builder b) {
        b.bevel(TailorWorkshopMesh.Material.PAPER,-.200F,-.080F,-.130F,.400F,.160F,.260F,.017F); b.box(TailorWorkshopMesh.Material.THREAD,-.007F,.081F,-.130F,.014F,.002F,.260F); b.box(TailorWorkshopMesh.Material.THREAD,-.200F,.081F,-.007F,.400F,.002F,.014F); b.box(TailorWorkshopMesh.Material.THREAD,-.007F,-.080F,-.131F,.014F,.160F,.002F); b.box(TailorWorkshopMesh.Material.THREAD,-.201F,-.080F,-.007F,.002F,.160F,.014F);
        // The push moves to the top surface at y .086 and turns 30 degrees, so both bow loops
        // rotate together about the parcel's centre before the pop.
        if(b.quality.detail>0){b.bevel(TailorWorkshopMesh.Material.PAPER,.065F,.084F,.024F,.085F,.002F,.053F,.0005F);b.push().translate(0,.086F,0).rotateY(30);b.ring(TailorWorkshopMesh.Material.THREAD,-.015F,0,0,.016F,.012F,.003F);b.ring(TailorWorkshopMesh.Material.THREAD,.015F,0,0,.016F,.012F,.003F);b.pop();for(int i=0;i<3;i++)b.box(TailorWorkshopMesh.Material.INK,.078F,.0865F,.035F+i*.012F,.050F-i*.007F,.0008F,.0015F);b.cylinder(TailorWorkshopMesh.Material.WAX,-.059F,.081F,.038F,.016F,.005F);} }
}
