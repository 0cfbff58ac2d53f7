package com.ixtevik.sdk;

// 由 TordedexView 驱动的一屏：init 一次，之后每帧 update 和 draw，切走时 clear
public abstract class Screen
{
	// 屏幕宽高，随 TordedexView 的大小更新
	public static int SW = 1280;
	public static int SH = 720;

	int id;

	public Screen(int id)
	{
		this.id = id;
	}

	public abstract void init();

	public abstract void update();

	public abstract void draw(Graphics g);

	public abstract void clear();
}
