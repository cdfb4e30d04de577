package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.MessageMoveEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Local message moves that wait to be sent to the server, per account. */
public class MessageMoveRepository {
    private final Map<Long, List<MessageMoveEntity>> mMoves = new HashMap<>();

    public synchronized void save(long accountId, MessageMoveEntity move) {
        List<MessageMoveEntity> moves = mMoves.get(accountId);
        if (moves == null) {
            moves = new ArrayList<>();
            mMoves.put(accountId, moves);
        }
        moves.add(move);
    }

    public synchronized List<MessageMoveEntity> getMoves(long accountId) {
        List<MessageMoveEntity> moves = mMoves.get(accountId);
        return moves == null ? null : new ArrayList<>(moves);
    }
}
