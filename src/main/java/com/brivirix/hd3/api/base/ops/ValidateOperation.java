package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.model.ValidateResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Checks that an account's server settings let it sign in. */
public interface ValidateOperation {
    @Nullable
    ValidateResult validate(@NotNull String email, long accountId);
}
