/*
 * Generic DAO contract for a model type P, where each lookup or delete names one column and
 * supplies a match value of type Q.
 */
package com.galvovex.moodle.dao.inter;

import java.util.List;

/**
 * 各个Dao必须实现的接口，其中包括对数据库对象的基本增删改查
 * P：代表Model实体类的类型
 * Q：代表查询时条件成员变量的类型
 *
 */
public interface BaseDao<P, Q> {
    void insert(P p);
    void update(P p);
    void delete(String name, Q q);
    P query(Class<P> clazz, String name, Q q);
    List<P> queryColumn(Class<P> clazz, String name, Q q);
    List<P> queryAll();
    void deleteAll();
}
