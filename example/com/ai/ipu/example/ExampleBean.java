/*
 * Sample business bean whose public methods serve data actions. login puts the user name into the
 * context data of a new session, and the other methods read that context data, write notes to the
 * example data source or raise a data version. saveNote and saveNoteFail both go through
 * insertNote, which takes the user name from the context data and the note text from the request.
 * The static block names ExampleDataCacheManager as the manager class when this bean class loads,
 * so the version calls use the EXAMPLE_DATA_VERSION table.
 */
package com.ai.ipu.example;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.server.frame.bean.AbstractBean;
import com.ai.ipu.server.frame.context.IContext;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.context.impl.DefaultJsonContextData;
import com.ai.ipu.server.frame.data.impl.AbstractDataCacheManager;
import com.ai.ipu.server.frame.session.impl.AbstractSessionManager;
import com.ai.ipu.server.util.MobileUtility;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * 示例业务Bean: 登录登出, 校验会话后读写上下文数据和示例数据库, 写库后失败回滚, 数据升版
 */
public class ExampleBean extends AbstractBean {

    // 示例数据源, 见database.properties
    private static final String DATA_SOURCE = "example";

    static {
        // Runs once when the class loads, before any method of this bean, so upgradeDataVersion
        // already finds the manager named here.
        AbstractDataCacheManager.initManageClass(ExampleDataCacheManager.class.getName());
    }

    /**
     * 登录, 用户名放入会话的上下文数据
     */
    public IData login(IData param) throws Exception {
        String userName = param.getString("USER_NAME");
        // A missing or empty USER_NAME ends the request with code -2 before any session is
        // created. The tests check for that code.
        if (StringUtil.isEmpty(userName)) {
            MobileUtility.error("用户名不能为空", "-2");
        }
        DefaultJsonContextData contextData = new DefaultJsonContextData();
        contextData.put("USER_NAME", userName);
        IData result = new DataMap();
        // The client sends this SESSION_ID back on later actions such as saveNote so that they
        // reach this context data.
        result.put("SESSION_ID", AbstractSessionManager.getInstance().createSession(contextData));
        result.put("USER_NAME", userName);
        return result;
    }

    public IData logout(IData param) throws Exception {
        AbstractSessionManager.getInstance().destorySession();
        return new DataMap();
    }

    /**
     * 记录一条笔记: 上下文数据中的笔记数加一, 笔记写入示例数据库, 返回库中笔记总数
     */
    public IData saveNote(IData param) throws Exception {
        IContextData contextData = getContextData();
        Object noteCount = contextData.get("NOTE_COUNT");
        // NOTE_COUNT is kept in the session context data, not in the database. The first call
        // stores 1, and a stored 2 becomes 3, so it counts this method's calls within the session.
        contextData.put("NOTE_COUNT", noteCount == null ? 1 : Integer.parseInt(noteCount.toString()) + 1);

        IContext<?> context = getContext();
        // Set before getConnection so that the connection this request creates gets a 30 second
        // statement timeout, since the setting applies to connections created afterwards.
        context.setConnectionStmtTimeout(30);
        insertNote(context.getConnection(DATA_SOURCE), contextData, param);

        IData result = new DataMap();
        result.put("USER_NAME", contextData.get("USER_NAME"));
        result.put("NOTE_COUNT", contextData.get("NOTE_COUNT"));
        // ROW_COUNT counts the rows of every user in the table, so it can differ from NOTE_COUNT.
        try (PreparedStatement statement = context.getDBConn(DATA_SOURCE).prepareStatement("SELECT COUNT(*) FROM EXAMPLE_NOTE");
             ResultSet rs = statement.executeQuery()) {
            // COUNT(*) yields exactly one row, so the result of next() is not checked.
            rs.next();
            result.put("ROW_COUNT", rs.getInt(1));
        }
        return result;
    }

    /**
     * 写入笔记后失败, 本次请求的写入全部回滚
     */
    public IData saveNoteFail(IData param) throws Exception {
        // The note is written through the async connection, which is separate from the one
        // getConnection returns. The tests show that the exception below answers code -1 with its
        // message.
        insertNote(getContext().getAsyncConnection(DATA_SOURCE), getContextData(), param);
        throw new IllegalStateException("笔记写入后失败");
    }

    /**
     * saveNoteFail的错误处理方法
     */
    public IData saveNoteError(IData param) throws Exception {
        // The action configured with this method as its error method answers with this result in
        // place of the exception: code -3 and the note text, e.g. NOTE n gives 笔记未保存: n.
        IData result = new DataMap();
        result.put("X_RESULTCODE", "-3");
        result.put("X_RESULTINFO", "笔记未保存: " + param.getString("NOTE"));
        return result;
    }

    /**
     * 数据升版, 返回升版前后的版本号
     */
    public IData upgradeDataVersion(IData param) throws Exception {
        String dataName = param.getString("DATA_NAME");
        BigDecimal oldVersion = AbstractDataCacheManager.getInstance().getDataVersion(dataName);
        // A null version means the name has no entry, and the request then fails with -2 before
        // any upgrade.
        if (oldVersion == null) {
            MobileUtility.error("数据不存在:" + dataName, "-2");
        }
        IData result = new DataMap();
        result.put("DATA_NAME", dataName);
        result.put("OLD_VERSION", oldVersion);
        // The manager adds 0.01 and saves the result, e.g. an OLD_VERSION of 1.00 gives a VERSION
        // of 1.01.
        result.put("VERSION", AbstractDataCacheManager.getInstance().upgradeDataVersion(dataName));
        return result;
    }

    /**
     * Shared by saveNote and saveNoteFail. The caller picks the connection, and only the statement
     * is closed here, while the connection stays with the context.
     */
    private void insertNote(Connection conn, IContextData contextData, IData param) throws Exception {
        try (PreparedStatement statement = conn.prepareStatement("INSERT INTO EXAMPLE_NOTE (USER_NAME, NOTE) VALUES (?, ?)")) {
            statement.setObject(1, contextData.get("USER_NAME"));
            statement.setString(2, param.getString("NOTE"));
            statement.executeUpdate();
        }
    }
}
