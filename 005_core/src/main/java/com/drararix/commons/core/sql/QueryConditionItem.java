/*
 * Holds one query condition (bean property, Java type, column, operator) and renders it as a
 * MyBatis-style SQL fragment; setters fill the fields and getConditionHolder reads them, so type
 * must be set before rendering.
 */
package com.drararix.commons.core.sql;

public class QueryConditionItem {

    private String         property;

    private Class<?>       javaType;

    private String         column;

    private QueryTypeEnum  type;

    /**
     * A null type makes the switch throw NullPointerException; e.g. EQUALS with column age and
     * property minAge gives "age = #{minAge} ".
     */
    public String getConditionHolder() {
        switch (type) {
            case EQUALS:
                return String.format("%s = #{%s} ", column, property);
            case NOT_EQUALS:
                return String.format("%s != #{%s} ", column, property);
            // The placeholder comes first here, so "#{p} > col" means col < value.
            case LESS:
                return String.format("#{%s} > %s ", property, column);
            case LESS_EQUALS:
                return String.format("#{%s} >= %s ", property, column);
            case GREATER:
                return String.format("%s > #{%s}", column, property);
            case GREATER_EQUALS:
                return String.format("%s >= #{%s}", column, property);
            case LIKE:
                // Percent signs are passed as arguments so format does not read them as
                // specifiers, giving a substring match.
                return String.format("%s like CONCAT('%s', #{%s}, '%s') ", column, "%", property, "%");
            case NOT_LIKE:
                return String.format("%s not like CONCAT('%s', #{%s}, '%s') ", column, "%", property, "%");
            case IN:
                // The foreach tag expands the collection property into a list such as (1,2,3).
                return String.format("%s in <foreach item=\"item\" collection=\"%s\" open=\"(\" separator=\",\" close=\")\">#{item}</foreach> ", column,
                    property);
            case NOT_IN:
                return String.format("%s not in <foreach item=\"item\" collection=\"%s\" open=\"(\" separator=\",\" close=\")\">#{item}</foreach> ",
                    column,
                    property);

            // Every current enum constant has its own case.
            default:
                return "";
        }

    }

    public String getProperty() {
        return property;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public String getColumn() {
        return column;
    }

    public QueryTypeEnum getType() {
        return type;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void setJavaType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public void setType(QueryTypeEnum type) {
        this.type = type;
    }

}
