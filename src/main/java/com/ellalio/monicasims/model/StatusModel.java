/*
 * Holds a single private status string and nothing else.
 */
package com.ellalio.monicasims.model;

public class StatusModel {
    private String status;
}
