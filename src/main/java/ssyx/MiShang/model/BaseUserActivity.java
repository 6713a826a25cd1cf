package ssyx.MiShang.model;

/**
 * 用户信息相关
 * 
 */
public abstract class BaseUserActivity extends BaseTabHostActivity
{
    /*用户本人与他人的标志*/
    protected boolean isSelf;
}
