// Stand-in for the QQ sharing service's listener type (the QQ app can't be had here).
package com.tencent.tauth;

public interface IUiListener {
}
