package com.brivirix.hd3.api.base;

import com.brivirix.hd3.domain.entity.AccountEntity;

import java.io.IOException;
import java.util.Properties;

/**
 * One request/response exchange with a server, run with the connection properties of an account.
 */
public interface JobExecutor {
    /**
     * @return 1 on success, otherwise the protocol's status code
     */
    int run(AccountEntity account, Properties auth) throws IOException;
}
