package com.wellaren.entity;

public final class StatisticsEntry {
    public String label;
    public String value;
}
