/*
 * Turns Requests and Responses into bytes on an OutputStream, and back from an InputStream,
 * through the hex serializer pair. Subclasses supply the two mappers that describe each object's
 * fields. Writing binds a Packer to a HexSerializer, pushes the object with its mapper and
 * commits; reading binds an Unpacker to a HexUnserializer and asks it for one object.
 */
package com.norsato.tern.remote;

import com.norsato.tern.Mapper;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.Unpacker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class HexProducer implements Producer {

	protected abstract Mapper<Request> getRequestMapper();

	protected abstract Mapper<Response> getResponseMapper();

	protected HexProducer() {
	}

	@Override
	public int getSerializeType() {
		return 1;
	}

	@Override
	public Response fetchResponse(InputStream ins) throws IOException {
		HexUnserializer us = new HexUnserializer(ins);
		Unpacker u = Unpacker.getInstance();
		u.begin(us);
		return u.get(getResponseMapper());
	}

	/**
	 * Neither stream is closed here, so the caller keeps ownership of it.
	 */
	@Override
	public void make(Request request, OutputStream out) throws IOException {
		HexSerializer s = new HexSerializer(out);
		Packer p = Packer.getInstance();
		p.begin(s);
		p.push(request, getRequestMapper());
		p.commit();
	}

	@Override
	public void make(Response response, OutputStream out) throws IOException {
		HexSerializer s = new HexSerializer(out);
		Packer p = Packer.getInstance();
		p.begin(s);
		p.push(response, getResponseMapper());
		p.commit();
	}

	@Override
	public Request fetchRequest(InputStream ins) throws IOException {
		HexUnserializer us = new HexUnserializer(ins);
		Unpacker u = Unpacker.getInstance();
		u.begin(us);
		return u.get(getRequestMapper());
	}

};
