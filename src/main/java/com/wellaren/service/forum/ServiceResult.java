package com.wellaren.service.forum;

public final class ServiceResult<T> {
    public boolean success;
    public T data;
    public String message;
}
