/*
 * Holds one measurement: where it was taken, when, the raw reading, the computed nitrate value and
 * a state. calcNitratesValue evaluates a formula with x set to the raw value and rounds the result
 * into display steps. getNitratesText turns the state and value into the text shown. A value of -1
 * marks the raw or result value as not available.
 */
package com.cyvetec.greentest;

import java.io.Serializable;
import java.util.Date;

import expression.ExpressionEvaluator;

public class MeasurementResult implements Serializable {
    public int deviceId;
    public int syncStatus;
    public double longitude, latitude;
    public String place;
    /**
     * Raw value, or -1 in case the result
     * is a read error
     */
    public long rawValue = -1;
    /**
     * Processed value, or -1 while not calculated
     */
    public long resultValue = -1;
    public Date timestamp;
    public boolean isValid;
    public long productId;
    public MeasurementState state = MeasurementState.UNMEASURED;
    public long id;

    public enum MeasurementState
    {
        UNMEASURED,
        ERROR,
        ZERO,
        OK,
        WARN,
        DANGER
    }

    /**
     * Only ever sets UNMEASURED or ZERO; every other state is left as it was.
     */
    private void updateState()
    {
        if (rawValue == -1 || resultValue == -1)
            state = MeasurementState.UNMEASURED;
        else if (rawValue < 10)
            state = MeasurementState.ZERO;
    }

    public void calcNitratesValue(String formula)
    {
        if (rawValue == -1)
            return;

        // ZERO is set before the formula runs, and resultValue is still computed afterwards.
        if (rawValue < 10 || GreentestApplication.ignoreLowValues)
            state = MeasurementState.ZERO;

        int value = (int) Math.floor(new ExpressionEvaluator(formula).variable("x").build()
                .setVariable("x", rawValue).evaluate());

        // Below 30 the value is kept; from 30 to 100 it is floored to a multiple of 5 (67 becomes
        // 13 * 5 = 65); from 101 to 9998 it is rounded to the nearest hundred (1234 becomes 123,
        // then 128, then 12 * 100 = 1200).
        if (value < 30)
            resultValue = value;
        else if (value <= 100) {
            resultValue = ((int) Math.floor(value * 0.2f)) * 5;
        } else if (value < 9999) {
            int droppedDigits = 0;
            while (value > 1000) {
                value /= 10;
                droppedDigits++;
            }
            value += 5;
            value = (int) ((value / 10) * Math.pow(10, droppedDigits + 1));
            resultValue = value;
        }
        // Tests the rounded value, so 9998 becomes 999 + 5 = 1004, then 100 * 100 = 10000, and is
        // clamped to 9999.
        if (value >= 9999) {
            resultValue = 9999;
        }
    }

    @Override
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }
        if (!(o instanceof MeasurementResult)) {
            return false;
        }

        MeasurementResult otherObject = (MeasurementResult) o;

        // Only rawValue and resultValue are compared; place, time and id do not matter.
        return rawValue == otherObject.rawValue && resultValue == otherObject.resultValue;
    }

    public String getNitratesText() {

        if (state == MeasurementState.ZERO)
            return "0";
        // This also catches resultValue -1, so an unmeasured result shows "<30" unless internal
        // values are on.
        if (resultValue <= 30 && !GreentestApplication.showInternalValues) {
            return "<30";
        }
        return String.valueOf(resultValue);
    }

    public MeasurementResult() {

    }

    public boolean hasError() {
        return rawValue == -1;
    }

    /**
     * place and productId are not reset.
     */
    public void reset() {
        isValid = false;
        id = 0;
        rawValue = -1;
        resultValue = -1;
        longitude = 0;
        latitude = 0;
        timestamp = null;
        syncStatus = 0;
        deviceId = 0;
        state = MeasurementState.UNMEASURED;
    }

    public void setRawValue(long rawValue) {
        this.rawValue = rawValue;
        updateState();
    }

    public void setResultValue(long resultValue) {
        this.resultValue = resultValue;
        updateState();
    }
}
