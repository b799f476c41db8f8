package com.rallemex.ide.internal.win32;

/**
 * 描述应用程序定义
 */
public class App {
  /**
   * 应用程序图标
   */
  public int icon;

  /**
   * 执行程序
   */
  public String executor;

  /**
   * 应用程序类型描述
   */
  public String description;
}
