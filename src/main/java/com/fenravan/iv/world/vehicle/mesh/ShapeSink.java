/*
 * Declares a receiver for vehicle geometry given as boxes, axis-aligned cylinders, tubes, spheres
 * and quads, each tagged with an int material, plus push, pop, translate, rotate and scale calls
 * and axis-aligned zone boxes with an int id.
 */
package com.fenravan.iv.world.vehicle.mesh;

/**
 * Backend-agnostic collection of box- and cylinder-first vehicle shapes.
 */
public interface ShapeSink {
    void push();

    void pop();

    void translate(float x, float y, float z);

    void rotateX(float radians);

    void rotateY(float radians);

    void rotateZ(float radians);

    void scale(float sx, float sy, float sz);

    void material(int material);

    void box(int material, float minX, float minY, float minZ, float maxX, float maxY, float maxZ);

    void cylinderX(int material, float x, float y, float z, float radius, float length, int segments);

    void cylinderY(int material, float x, float y, float z, float radius, float length, int segments);

    void cylinderZ(int material, float x, float y, float z, float radius, float length, int segments);

    /**
     * Takes two endpoints, each with its own radius, so a single call can describe a tapered
     * segment in any direction, unlike the axis-bound cylinder methods.
     */
    void tube(int material, float p0x, float p0y, float p0z, float p1x, float p1y, float p1z,
            float radius0, float radius1, int segments);

    void sphere(int material, float x, float y, float z, float radius, int slices, int stacks);

    void quad(int material, float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz);

    void zone(int zone, float minX, float minY, float minZ, float maxX, float maxY, float maxZ);
}
