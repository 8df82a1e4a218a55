/*
 * Holds one value of an account as a plain mutable bean that the rest of the program fills through
 * setters and reads back through getters. The type picks which of value and valueString carries
 * the value, and the two delta arrays keep one plus and one minus change for each of the seven
 * periods. It is Serializable, so every field, the arrays included, travels with a serialized
 * copy.
 */
package com.zalnodor.balance.core.model;

import java.io.Serializable;

/**
 * One value of an account: a number (type 0) or a text (type 1), with its units, format and the
 * changes kept per period (index 0 the last change, then day, week, month, year, last month and
 * all time).
 */
public class Balance implements Serializable {

    private int id;
    private String balanceId;
    private String name;
    private long updateTime;
    private int status;
    private int type;
    /**
     * Meaningful while type is 0; a text balance keeps its content in valueString instead.
     */
    private double value;
    private String valueString;
    private String units;
    private int unitsOrientation;
    private String format;
    /**
     * Starts true, so a balance whose source never sets it counts as fractional.
     */
    private boolean fractional = true;
    private int color;
    /**
     * Fixed at seven slots, one per period; the arrays are never replaced, only their slots
     * written.
     */
    private final double[] deltaPlus = new double[7];
    private final double[] deltaMinus = new double[7];

    public Balance() {
    }

    /**
     * Sets only the number; type stays 0, so the balance reads as numeric.
     */
    public Balance(double value) {
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBalanceId() {
        return balanceId;
    }

    public void setBalanceId(String balanceId) {
        this.balanceId = balanceId;
    }

    /**
     * Stores the decimal text of the number, e.g. 12 becomes "12", so both setters fill the same
     * string field.
     */
    public void setBalanceId(int balanceId) {
        this.balanceId = String.valueOf(balanceId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * 0 new, 1 updated, 2 stale (not received on the last update).
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    /**
     * 0 puts the units after the value, 1 before it.
     */
    public int getUnitsOrientation() {
        return unitsOrientation;
    }

    public void setUnitsOrientation(int unitsOrientation) {
        this.unitsOrientation = unitsOrientation;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public boolean isFractional() {
        return fractional;
    }

    public void setFractional(boolean fractional) {
        this.fractional = fractional;
    }

    /**
     * The colour code a rule's action 2 sets; 0 is the plain style.
     */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Period must be 0 to 6; any other index throws ArrayIndexOutOfBoundsException, and a slot
     * never set reads 0.
     */
    public double getDeltaPlus(int period) {
        return deltaPlus[period];
    }

    public void setDeltaPlus(int period, double delta) {
        deltaPlus[period] = delta;
    }

    public double getDeltaMinus(int period) {
        return deltaMinus[period];
    }

    public void setDeltaMinus(int period, double delta) {
        deltaMinus[period] = delta;
    }
}
