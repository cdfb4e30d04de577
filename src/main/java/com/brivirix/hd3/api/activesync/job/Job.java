package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.protocol.request.EasRequest;
import com.brivirix.hd3.api.activesync.wbxml.Wbxml;
import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;

import java.io.IOException;
import java.util.Properties;

/**
 * One EAS command sent to the server ({@code POST /Microsoft-Server-ActiveSync?Cmd=<command>}).
 * Subclasses hold what the request is built from and what the response gave.
 */
public abstract class Job implements JobExecutor {
    protected final Context mContext;
    protected final CommandNotifier mNotifier;
    protected final DomainFactory mDomainFactory;
    private final String mCommand;

    protected Job(Context context, CommandNotifier notifier, DomainFactory domainFactory, String command) {
        mContext = context;
        mNotifier = notifier;
        mDomainFactory = domainFactory;
        mCommand = command;
    }

    /** The EAS command name, e.g. "Sync". */
    public String getCommand() {
        return mCommand;
    }

    /**
     * Runs the command with the connection properties of the account (User, Password, Host,
     * MS-ASProtocolVersion, X-MS-PolicyKey, DeviceId, ...).
     *
     * @return the EAS status of the response, 1 = success
     */
    @Override
    public int run(AccountEntity account, Properties auth) throws EasCommonException, IOException {
        return exchange(account, auth);
    }

    /**
     * The one point where the request is sent and the response handled: builds the WBXML request
     * from this job's fields, reports it to {@link #mNotifier}, posts it, parses the response into
     * the element model, hands it on (adapter, repositories, result fields) and returns its status.
     */
    protected abstract int exchange(AccountEntity account, Properties auth) throws EasCommonException, IOException;

    /**
     * Posts this job's command with {@code request} as its WBXML body and gives the decoded response,
     * null when the server answered with an empty body.
     */
    protected TopLevelElement send(Properties auth, TopLevelElement request) throws EasCommonException {
        final EasRequest easRequest = newRequest(auth, Wbxml.encode(request));
        final NxCommonResponse response = easRequest.execute(mNotifier);
        final byte[] body = response.getBody();
        if (body == null || body.length == 0) {
            mNotifier.onResponsePrepared(easRequest, response);
            return null;
        }
        try {
            final TopLevelElement element = Wbxml.decode(body);
            mNotifier.onResponsePrepared(easRequest, response);
            return element;
        } catch (IOException | RuntimeException e) {
            throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE,
                    mCommand + ": malformed WBXML response", e);
        }
    }

    /** The request that carries this job's WBXML body; a command the server holds longer gives its own. */
    protected EasRequest newRequest(Properties auth, byte[] body) {
        return new EasRequest(mCommand, auth, body);
    }

    /** The integer text of a status-like element; 0 when absent or not a number. */
    static int intValue(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
