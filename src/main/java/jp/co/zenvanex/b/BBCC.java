package jp.co.zenvanex.b;

/**
 * AABB calls A on success and B on every failure it catches.
 */
public interface BBCC {
    // 成功時: JWS結果
    public void A(String jwsResult);
    // 失敗時: エラーメッセージ
    public void B(String message);
}
