package com.brivirix.hd3.domain.manager;

/** One-shot signal handed out by a service: the engine completes it once the related work is stored. */
public interface CompleteChannel<T> {
    void complete(T value);
}
