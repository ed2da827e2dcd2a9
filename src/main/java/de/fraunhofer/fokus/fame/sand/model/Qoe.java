/*
 * Adds a score and its kind to the inherited timestamps. The constructor takes only the times, so
 * score reads 0.0 and type reads null until their setters run, and the setter checks no range.
 */
package de.fraunhofer.fokus.fame.sand.model;

/**
 * Quality of experience score between 1 and 5, as estimated by QoeEstimator.
 */
public class Qoe extends BaseMetric {

    public enum Type {
        OBJECTIVE
    }

    private double score;
    private Type type;

    public Qoe(long t, long ts) {
        super(t, ts);
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
