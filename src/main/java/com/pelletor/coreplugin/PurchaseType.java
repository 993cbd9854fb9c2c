/*
 * Tags each product id as managed, subscription or neither.
 */
package com.pelletor.coreplugin;

/**
 * The kind of product an id names, from the lists that GoogleIAB.Init parses.
 */
enum PurchaseType {
    managed,
    subscription,
    none
}
