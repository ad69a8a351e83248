package com.garsavex.activities.purchase

/**
 * Marks the activities that are purchase screens.
 */
interface PurchaseScreen
