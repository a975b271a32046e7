/*
 * Owns the single SQLite connection behind the chat store and the helpers that run SQL on it. The
 * singleton is built when the class loads. Its constructor loads the JDBC driver, opens chat.db,
 * creates the five tables if they are absent, and then adds any listed columns a table lacks.
 * select maps each result row onto a new object by matching public field names to column names.
 * operate runs one write in its own transaction. Both bind parameters through prepare and are
 * synchronized, so callers take turns on the one connection.
 */
package app.telvivel.sqlite;

import app.utils.LogManagerControl;
import app.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class DataConnect {

	
	/**
	 * IM联系人表名
	 */
	public static final String IMCONTACT = "im_contact";
	
	/**
	 * IM聊天群组表名
	 */
	public static final String IMCHATGROUP = "im_chat_group";
	
	/**
	 * IM联系人分组表名
	 */
	public static final String IMCONTACTGROUP = "im_contact_group";
	
	
	/**
	 * 聊天表名
	 */
	public static final String CHATTABLE = "chat";  
	/**
	 * 聊天信任列表表名
	 */
	public static final String CHATLISTTABLE = "chatlist";
	
	//单例模式
	private static final DataConnect dataConnect = new DataConnect();

	/**
	 * Opened once in the constructor and used by every method without being reopened.
	 */
	private Connection connection;
	
	/**
	 * Returns the instance created when the class was loaded; nothing is created lazily.
	 */
	public static  DataConnect dataConnectInstance() {
		return dataConnect;
	}
	
	/**
	 * 这个私有的构造是为了让其他 引用不能实例化本类
	 */
	private DataConnect() {
		if (null == connection) {
			try {
				String path = Program.Directory;
				// 创建一个Connetion对象 加载驱动程序  
				Class.forName("org.sqlite.JDBC");

				// 在这里修改sql数据库的路径
				File file = new File("DB");
				if (!file.exists()){
					file.mkdirs();
				}
				// The backslash separator is used only for the Windows URL below; other systems
				// open chat.db in the working directory.
				path =file.getAbsolutePath()+"\\";
				System.out.println("数据库路径===="+path+"====="+file.getAbsolutePath());
				// 建立一个给定的 URL 的数据库的连接  
				if (Utils.isOSWindows())
					connection = DriverManager.getConnection("jdbc:sqlite:" + path + "chat.db");
				else
					connection = DriverManager.getConnection("jdbc:sqlite:chat.db");

				//创建表
				createTable();
				// updateTable must follow createTable, because checking and altering columns needs
				// the tables to exist first.
				updateTable();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void createTable() {
		
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			// messagekey is UNIQUE, so inserting a second chat row with the same key fails with a
			// constraint error.
			String createChatTable = "create table IF NOT EXISTS "
					+ CHATTABLE
					+ " (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,command varchar(20),messageid varchar(20),form varchar(20),sendto varchar(20),message TEXT,messagetime varchar(30),type varchar(30),houseid varchar(30),housetitle varchar(50),clienttype varchar(30),sendtime varchar(30),state varchar(10) default '1',isComMsg varchar(10) default '0',newcount varchar(10) default '0',username varchar(20),tousername varchar(20),user_key varchar(200),agentId varchar(20),msgContent TEXT,falg varchar(4),messagekey varchar(50) UNIQUE ,dataName varchar(200),dataInfo varchar(200), agentname"
					+ " varchar(50), toTruename VARCHAR (100),agentcity"
					+ " varchar(50),nickname varchar(100), isdraft varchar(10) default '0',icon varchar(100),synctime VARCHAR(50),purpose VARCHAR(20))";  
			stmt.executeUpdate(createChatTable);

			createChatTable = "create table IF NOT EXISTS "
					+ CHATLISTTABLE
					+ "  (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,messagetime varchar(30),houseid varchar(30),newcount varchar(10) default '0',user_key varchar(50),msgContent TEXT,imusername varchar(50), icon varchar(100),tousername VARCHAR (50),showname VARCHAR(50))";
			stmt.executeUpdate(createChatTable);
			
			//创建im_chat_group表
			createChatTable = "create table IF NOT EXISTS "
					+ IMCHATGROUP
					+ "  (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name varchar(30), logourl varchar(20),myusername varchar(30),description varchar(100),count varchar(10),serverid varchar(30),grouphost_agentid varchar(30),num_member varchar(30),notifyState varchar(30))";
			stmt.executeUpdate(createChatTable);
			
			
			//创建im_contact表
			createChatTable = "create table IF NOT EXISTS "
					+ IMCONTACT
					+ "  (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,myusername varchar(30),nickname varchar(30),online varchar(100),contact_group_id varchar(50),imusername varchar(100),username varchar(30),usertype varchar(100),userid varchar(100),logourl varchar(100),city varchar(100),truename varchar(100),OrgName varchar(50),Phone varchar(15),Officeemail varchar(50),firstletter varchar(10),remarksname varchar(50))";
			stmt.executeUpdate(createChatTable);
			
			//创建im_contact_group
			createChatTable = "create table IF NOT EXISTS "
					+IMCONTACTGROUP
					+ "  (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name varchar(30))";
			stmt.executeUpdate(createChatTable);
			
			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each column is added only when isColumnExist reports it absent, so calling this on every
	 * start alters a table at most once per column.
	 */
	public void updateTable(){
		updateTableByColum(CHATTABLE ,"housetitle");
		updateTableByColum(CHATTABLE ,"purpose");
		updateTableByColum(IMCONTACT ,"OrgName");
		updateTableByColum(IMCONTACT ,"Phone");
		updateTableByColum(IMCONTACT ,"Officeemail");
	}
	public void updateTableByColum(String tableName, String colum) {
		if (!isColumnExist(tableName, colum)) {
			updateColum(tableName, colum);
		}
	}


	private void updateColum(String tableName, String colum) {

		StringBuffer buffer = new StringBuffer();
		// Every added column is varchar(50) whatever its name; the alter runs in a transaction
		// that is rolled back if it fails.
		buffer.append("alter table " + tableName + " add " + colum + " varchar(50)");

		Statement statement = null;
		try {
			connection.setAutoCommit(false);
			statement = connection.createStatement();
			statement.executeUpdate(buffer.toString());

			connection.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				connection.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			try {
				statement.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	public boolean isColumnExist(String tablename, String colnm) {
		int num = 0;
		Statement statement = null;
		ResultSet res = null;

		if (tablename == null) {
			return false;
		}
		try {

			statement = connection.createStatement();

			// The stored CREATE text is checked with a LIKE substring match: for chat and purpose
			// it contains purpose VARCHAR(20), so c is 1 and the result is true, while a missing
			// table gives 0.
			String sql = "select count(1) as c from sqlite_master where type ='table' and name ='" + tablename.trim()
					+ "' and sql like '%" + colnm.trim() + "%'";
			res = statement.executeQuery(sql);

			// count(1) yields one row; if the query fails num stays 0 and the column is reported
			// missing.
			while (res != null && res.next()) {
				num = Integer.valueOf(res.getString("c"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (null != statement) {
				try {
					statement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (null != res) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		return num > 0;
	}

	/** The statement with its values bound to the "?" in sql, in order. */
	private PreparedStatement prepare(String sql, String... params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameter indexes start at 1, so params[0] binds the first ?; every value is
			// bound as a string.
			statement.setString(i + 1, params[i]);
		}
		return statement;
	}

	/**
	 * Synchronized with operate on this instance, so only one query or update uses the connection
	 * at a time.
	 */
	public synchronized <T> ArrayList<T> select(String sql, Class<T> clazz, String... params) { 

		LogManagerControl.ShowLog("sql-查询语句", sql);

		//用来接收查询的结果
		ArrayList<T> list = new ArrayList<>();

		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			//创建连接的语句对象
			statement = prepare(sql, params);

			//执行查询,返回结果集
			resultSet = statement.executeQuery();

			while(resultSet != null && resultSet.next()) {
				// clazz needs an accessible no-argument constructor; a failure here is caught
				// below, and the rows already collected are returned.
				T model = clazz.newInstance();
				//获得公共字段
				Field[] f = model.getClass().getFields();

				for (Field field : f) {
					String value = resultSet.getString(field.getName());
					// Fields of other types, primitives such as int included, keep their defaults;
					// a null value throws for Character and Integer fields, while a String field
					// simply receives null.
					if (field.getType() == String.class) {
						field.set(model, value);
					} else if (field.getType() == Character.class) {
						field.set(model, value.charAt(0));
					} else if (field.getType() == Integer.class) {
						field.set(model, Integer.parseInt(value));
					}
				}

				//将结果添加到数值中
				list.add(model);
			}

		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			//因为知道,具体的表字段所以,字段的访问权限是没有问题的
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != statement) {
				try {
					statement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (null != resultSet) {
				try {
					resultSet.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		//返回集合对象
		return list;
	}

	/**
	 * Returns the affected row count, for example 1 for a single-row update, or 0 when the
	 * statement fails and is rolled back.
	 */
	public synchronized int operate(String sql, String... params) {
		LogManagerControl.ShowLog("sql-执行语句", sql);
		
		int res = 0;
		PreparedStatement statement = null;
		try {
			// Auto-commit is turned off so that the commit or rollback below decides the outcome.
			connection.setAutoCommit(false);

			statement = prepare(sql, params);

			res = statement.executeUpdate();

			connection.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				connection.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			try {
				statement.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

		return res;
	}

}
