package com.garsavex.models;

import java.io.Serializable;

/**
 * A coupon created by a purchase, handed on after the purchase to refresh the billing screen.
 */
public class CreateCouponModel implements Serializable {

    private static final long serialVersionUID = -1357462279613370542L;
}
