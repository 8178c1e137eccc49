/*
 * An empty type with no fields or methods; instances carry no data.
 */
package com.lannozo.superapp4doctor.data;

public class UserAddress {
}
