package com.xiaomi.aiservice.configuration.db

import androidx.emoji2.text.f_2
import androidx.room.l_2
import app.storage.dao.AiConfigDao
import app.storage.dao.DaoProvider
import app.storage.dao.LocalResourceDao
import app.storage.dao.ResourceDao
import download.DatabaseCallback

public class AIDatabase_Impl : AIDatabase() {
  /**
   * The DaoProvider index picks the DAO by type: 0 is ResourceDao, 1 is LocalResourceDao and 2 is
   * AiConfigDao. Each one is built on first access and then reused.
   */
  private val recordDao: Lazy<ResourceDao> = lazy(DaoProvider(this, 0))

  private val configDao: Lazy<LocalResourceDao> = lazy(DaoProvider(this, 1))

  private val resourceDao: Lazy<AiConfigDao> = lazy(DaoProvider(this, 2))

  public override fun e(): f_2 = DatabaseCallback(this)

  public override fun d(): l_2 {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return l_2(this, _shadowTablesMap, _viewTables, "remote_resource", "local_resource",
        "ai_config")
  }

  public override fun c(autoMigrationSpecs: LinkedHashMap<Class<Any>, Any>): List<Any> = mutableListOf()

  public override fun i(): LinkedHashMap<kotlin.reflect.KClass<*>, List<kotlin.reflect.KClass<*>>> {
    val _daoMap: LinkedHashMap<kotlin.reflect.KClass<*>, List<kotlin.reflect.KClass<*>>> =
        LinkedHashMap()
    _daoMap.put(ResourceDao::class, emptyList())
    _daoMap.put(LocalResourceDao::class, emptyList())
    _daoMap.put(AiConfigDao::class, emptyList())
    return _daoMap
  }

  public override fun h(): Set<Any> = mutableSetOf()

  /**
   * The field names are crossed. getRecordDao returns the AiConfigDao held in resourceDao, and
   * getResourceDao returns the ResourceDao held in recordDao.
   */
  public override fun getRecordDao(): AiConfigDao = resourceDao.value

  public override fun getConfigDao(): LocalResourceDao = configDao.value

  public override fun getResourceDao(): ResourceDao = recordDao.value
}
