/*
 * An empty class with no fields or methods.
 */
package com.gardefen.shop.common;

public class BookTypeVo
{
}
